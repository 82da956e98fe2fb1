/*
 * Runs a full-screen WebView game from bundled assets and passes TV remote input into it. On
 * create it detects a TV device, locks landscape there, configures the WebView and adds a tv=1
 * query flag to the page URL. On a TV, keys that come from neither a gamepad nor a joystick are
 * mapped to action names and sent to the page's tvKey function as press and release pairs. All
 * other keys follow normal dispatch. Back is first offered to the page's tvBack, and the activity
 * closes unless that returns true.
 */
package com.zentavia.game;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class Main extends Activity {
    private WebView web;
    private boolean tv;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Detecta TV (Android TV / Fire TV)
        UiModeManager m=(UiModeManager)getSystemService(UI_MODE_SERVICE);
        // Any one of three checks marks a TV: television UI mode, the leanback feature, or the
        // Fire TV feature string.
        tv = (m!=null && m.getCurrentModeType()==Configuration.UI_MODE_TYPE_TELEVISION)
           || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)
           || getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
        if(tv) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setAllowFileAccess(true);
        // compat setMediaPlaybackRequiresUserGesture en runtime
        try { WebSettings.class.getMethod("setMediaPlaybackRequiresUserGesture", boolean.class)
                .invoke(ws, false);}catch(Exception ignore){}
        web.setBackgroundColor(0xFF0A0910);
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        setContentView(web);
        // The same asset page loads either way, and only the query string differs.
        web.loadUrl(tv ? "file:///android_asset/index.html?tv=1" : "file:///android_asset/index.html");
        // Focus goes to the WebView so that keys not consumed in dispatchKeyEvent reach the page.
        web.requestFocus();
    }

    // Mapeo de teclas de mando -> acción del juego
    private static String remoteName(int code){
        // Null means unmapped, which sends the key to normal dispatch. Center and Enter share
        // "jump", and the three play keys share "atk".
        switch(code){
            case KeyEvent.KEYCODE_DPAD_UP:    return "u";
            case KeyEvent.KEYCODE_DPAD_DOWN:  return "d";
            case KeyEvent.KEYCODE_DPAD_LEFT:  return "l";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "r";
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:      return "jump";
            case KeyEvent.KEYCODE_MENU:       return "potion";
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE: return "atk";
            case KeyEvent.KEYCODE_MEDIA_REWIND: return "shield";
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return "dash";
            default: return null;
        }
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e){
        int src=e.getSource();
        // Source is a bitmask, so each class is matched against all of its bits.
        boolean pad=((src & InputDevice.SOURCE_GAMEPAD)==InputDevice.SOURCE_GAMEPAD)
                  ||((src & InputDevice.SOURCE_JOYSTICK)==InputDevice.SOURCE_JOYSTICK);
        // Solo el mando a distancia de la TV (no gamepads) se traduce a acciones
        String k = (!pad && tv) ? remoteName(e.getKeyCode()) : null;
        if(k!=null){
            int action=e.getAction();
            // Auto-repeat downs are dropped, so the page sees one press per hold. Any mapped event
            // is still consumed, whatever its action.
            if(action==KeyEvent.ACTION_DOWN && e.getRepeatCount()==0) send(k,true);
            else if(action==KeyEvent.ACTION_UP) send(k,false);
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    private void send(final String k,final boolean d){
        // The call does nothing if the page defines no tvKey. For example, DPAD_UP down loads
        // javascript:window.tvKey&&tvKey('u',true).
        web.loadUrl("javascript:window.tvKey&&tvKey('"+k+"',"+d+")");
    }

    @Override public void onBackPressed(){
        // la página gestiona Atrás con tvBack(); si no lo consume, se cierra la app
        try{
            // If evaluateJavascript can't be found or invoked, the catch closes the activity at
            // once.
            WebView.class.getMethod("evaluateJavascript", String.class, ValueCallback.class)
                .invoke(web, "window.tvBack ? tvBack() : false", new ValueCallback<String>() {
                    @Override public void onReceiveValue(String r){
                        // The callback gets a JSON-encoded result, so only a boolean true keeps
                        // the app open. The string "true" would arrive quoted.
                        if(!"true".equals(r)) Main.this.finish();
                    }
                });
        }catch(Exception ex){ finish(); }
    }

    /**
     * Keeps the WebView's pause state in step with the activity lifecycle.
     */
    @Override protected void onPause(){ super.onPause(); web.onPause(); }
    @Override protected void onResume(){ super.onResume(); web.onResume(); }
}
