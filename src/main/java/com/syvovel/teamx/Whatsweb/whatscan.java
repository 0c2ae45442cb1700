/*
 * Wraps a chat web page in a WebView and adapts it to a phone screen with injected JavaScript.
 * onCreate can replace the built-in scripts with stored preferences, configures the WebView, and
 * exposes this activity to page scripts as window.HTMLOUT. After each page load the layout script
 * shows one pane at a time; the Back key runs a page script that closes popups or returns to the
 * chat list, and asks for a second press within 1.5 s before exiting. Blob downloads are read by
 * injected script, handed back as a data URL in base64Data, and written to Downloads once storage
 * permission is granted. Microphone and camera requests and file choosers from the page go through
 * permission helpers and onActivityResult.
 */
package com.syvovel.teamx.Whatsweb;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.syvovel.teamx.Libs.AdManager;
import com.syvovel.teamx.Libs.AppUtils;
import com.syvovel.teamx.Libs.PermissionHelper;
import com.syvovel.teamx.Libs.UpdateChecker;
import com.syvovel.teamx.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class whatscan extends Activity {

    ProgressDialog progressDialog;
    WebView webView;
    Activity activity;
    Context context;
    AdManager adManager;
    /**
     * Holds the page's pending file chooser callback between onShowFileChooser and
     * onActivityResult request code 100; it is nulled once answered so each callback gets at most
     * one value.
     */
    public ValueCallback<Uri[]> fileChooserCallback;
    private ValueCallback<Uri> fileChooserUriCallback;

    private PermissionHelper audioPermission,cameraPermission;
    /**
     * The most recent WebView media request; the microphone and camera helpers grant it from their
     * onGranted callbacks, so a newer request replaces an older one before it is granted.
     */
    private PermissionRequest pendingPermissionRequest;
    private PermissionHelper storagePermission;

    /**
     * True during the 1.5 s window after a back press that found no popup to close; a second such
     * press inside the window exits.
     */
    boolean exitPending = false;
    /**
     * Data URL written by the page bridge and read later by saveBase64File, once storage
     * permission is granted asynchronously; a new download before that replaces it.
     */
    public String base64Data = "";


    /**
     * Run as a javascript: URL after the placeholder token is replaced with the blob URL. It
     * fetches the blob with XHR, and only on status 200 turns it into a data URL with FileReader
     * and passes it to HTMLOUT.createAndSaveFileFromBase64Url.
     */
    String downloadJs = "var DTU = \"REPLACE_HERE_BLOB_NEW_URL_SSSSSSSSSSSSSSSSSSSSS\"; console.log(\"JS DOWNLOAD CALLED \"+DTU); var xhr = new XMLHttpRequest();\n" +
            "xhr.open('GET', DTU, true);\n" +
            "xhr.responseType = 'blob';\n" +
            "xhr.onload = function(e) {console.log(\"JS DOWNLOAD > STATUS = \"+this.status);   if (this.status == 200) {\n" +
            "  console.log(\"JS DOWNLOAD > LOADED URL\");  var mb = this.response;\n" +
            "\t\n" +
            "\t var reader = new FileReader();\n" +
            "     reader.readAsDataURL(mb); \n" +
            "     reader.onloadend = function() {\n" +
            " console.log(\"JS DOWNLOAD > FILE READ SUCESS\");         window.HTMLOUT.createAndSaveFileFromBase64Url(reader.result);                \n" +
            "         \n" +
            "     }\n" +
            "  }\n" +
            "};\n" +
            "xhr.send();";

    /**
     * Calls a function that afterPageLoadJs defines, so the Back key only does something once that
     * script has run in the current page.
     */
    String backJs = " goback_ifawailable(); ";

    String injectedJs = "var sp = \"TEST\";(function() {\n" +
            "  window._addEventListener = window.addEventListener;\n" +
            "  window.addEventListener = function(a,b,c) {\n" +
            "    if(c==undefined)\n" +
            "      c=false;\n" +
            "    this._addEventListener(a,b,c);\n" +
            "    if(!this.eventListenerList)\n" +
            "      this.eventListenerList = {};\n" +
            "    if(!this.eventListenerList[a])\n" +
            "      this.eventListenerList[a] = [];\n" +
            "    this.eventListenerList[a].push({listener:b,useCapture:c});\n" +
            "  };\n" +
            "\n" +
            "  window.getEventListeners = function(a){\n" +
            "    if(!this.eventListenerList)\n" +
            "      this.eventListenerList = {};\n" +
            "    if(a==undefined)\n" +
            "      return this.eventListenerList;\n" +
            "    return this.eventListenerList[a];\n" +
            "  };\n" +
            "  window.clearEventListeners = function(a){\n" +
            "    if(!this.eventListenerList)\n" +
            "      this.eventListenerList = {};\n" +
            "    if(a==undefined){\n" +
            "      for(var x in (this.getEventListeners())) this.clearEventListeners(x);\n" +
            "        return;\n" +
            "    }\n" +
            "    var el = this.getEventListeners(a);\n" +
            "    if(el==undefined)\n" +
            "      return;\n" +
            "    for(var i = el.length - 1; i >= 0; --i) {\n" +
            "      var ev = el[i];\n" +
            "      this.removeEventListener(a, ev.listener, ev.useCapture);\n" +
            "    }\n" +
            "  };\n" +
            "\n" +
            "  window._removeEventListener = window.removeEventListener;\n" +
            "  window.removeEventListener = function(a,b,c) {\n" +
            "    if(c==undefined)\n" +
            "      c=false;\n" +
            "    this._removeEventListener(a,b,c);\n" +
            "      if(!this.eventListenerList)\n" +
            "        this.eventListenerList = {};\n" +
            "      if(!this.eventListenerList[a])\n" +
            "        this.eventListenerList[a] = [];\n" +
            "      for(var i=0;i<this.eventListenerList[a].length;i++){\n" +
            "          if(this.eventListenerList[a][i].listener==b, this.eventListenerList[a][i].useCapture==c){\n" +
            "              this.eventListenerList[a].splice(i, 1);\n" +
            "              break;\n" +
            "          }\n" +
            "      }\n" +
            "    if(this.eventListenerList[a].length==0)\n" +
            "      delete this.eventListenerList[a];\n" +
            "  };\n" +
            "})(); console.log(\"INJECTED HAHAHAHAHAHAHAHAHAHA\"); ";


    /**
     * Polls every 500 ms until an element with class app exists, then runs init_all. That fixes
     * every pane to the window width, pins some overlays, and attaches goforw to each _2wP_Y chat
     * item, again every 500 ms so new items get it too. goforw swaps the two panes and, because i
     * jumps by a growing step, schedules seven tries at 0.4, 1.3, 2.6, 4.3, 6.4, 8.9 and 11.8 s.
     * Each try inserts an inline back image before the chat header unless one is already first,
     * and its click runs goback. goback_ifawailable sends an Escape keydown (keyCode 27) when an
     * overlay holds more than 100 or 50 characters of HTML; otherwise it calls goback and
     * HTMLOUT.No_Popup_left_goback.
     */
    String afterPageLoadJs = "var Sel_win1 = '.app > div:nth-of-type(2)';\n" +
            "var Sel_win2 = '.app > div:nth-of-type(3)';\n" +
            "var Sel_app = '.app';\n" +
            "var Sel_allchats_list = \"_2wP_Y\";\n" +
            "\n" +
            "var Sel_OtherWindows = '.app > div:nth-of-type(1) > div';\n" +
            "var Sel_OtherWindows2 = '#app > div:nth-of-type(1) > span';\n" +
            "\n" +
            "\n" +
            "\n" +
            "\n" +
            "var IS_CHATHOME = true;\n" +
            "\n" +
            "\tfunction Distract_focus_() {\n" +
            "\t\tdocument.querySelector(Sel_app).focus();\n" +
            "\t}\n" +
            "\n" +
            "\tfunction Distract_focus() {\n" +
            "\t\t/*\n" +
            "\t\tDistract_focus_\n" +
            "\t\tfor(var i = 0; i <= 40; i++)\n" +
            "\t\t{\n" +
            "\t\t\tsetTimeout(Distract_focus_,20 * i);\n" +
            "\t\t}\t\n" +
            "\t\t*/\n" +
            "\t}\n" +
            "\n" +
            "\n" +
            "function goback() {\n" +
            "\tIS_CHATHOME = true;\n" +
            "\tconsole.log(\"GOBACK\");\n" +
            "\t\n" +
            "\tdocument.querySelector(Sel_win1).style.display = \"block\";\n" +
            "\tdocument.querySelector(Sel_win2).style.display = \"none\";\n" +
            "\t\n" +
            "\tvar AllChats = document.getElementsByClassName(Sel_allchats_list);\n" +
            "\tfor(var i = 0; i < AllChats.length; i++)\n" +
            "\t{\n" +
            "\t\tAllChats[i].onclick = goforw;\n" +
            "\t}\n" +
            "\tDistract_focus();\n" +
            "}\n" +
            "\n" +
            "function goforw() {\n" +
            "\t\n" +
            "\tDistract_focus();\n" +
            "\t\n" +
            "IS_CHATHOME = false;\n" +
            "\tconsole.log(\"GOFORW\");\n" +
            "\t\n" +
            "\tdocument.querySelector(Sel_win2).style.display = \"block\";\n" +
            "\tdocument.querySelector(Sel_win1).style.display = \"none\";\n" +
            "\t\n" +
            "\n" +
            "\t\t\n" +
            "\t\tvar extra = 0;\n" +
            "\t\tfor(var i = 0; i <= 105; i++) \n" +
            "\t\t{\n" +
            "\t\t\textra += 4;\n" +
            "\t\t\ti = i + extra;\n" +
            "\t\t\tconsole.log(i);\t\n" +
            "\t\t\tsetTimeout(function() {\n" +
            "\t\t\t\t\n" +
            "\t\t\t\t\t\tvar MainChat_ = document.querySelectorAll(\"#main *[data-icon=\\\"default-user\\\"]\")[0];\n" +
            "\t\t\n" +
            "\t\t\t\t\t\tif(MainChat_ == undefined)\n" +
            "\t\t\t\t\t\t{\n" +
            "\t\t\t\t\t\t\tMainChat_ = document.querySelectorAll(\"#main *[data-icon=\\\"default-group\\\"]\")[0];\n" +
            "\t\t\t\t\t\t}\t\n" +
            "\t\t\t\t\t\t\n" +
            "\t\t\t\t\t\tvar MainChat = MainChat_.parentNode.parentNode.parentNode.parentNode;\n" +
            "\t\t\t\t\t\n" +
            "\t\t\t\t\t\tvar div = document.createElement('img');\n" +
            "\t\t\t\t\t\tdiv.className = 'back_img';\n" +
            "\t\t\t\t\t\tdiv.style.height = 'calc(100% - 13px)';\n" +
            "\t\t\t\t\t\tdiv.style.margin = '0px 10px 0px 0px';\n" +
            "\t\t\t\t\t\tdiv.src = 'data:image/svg+xml;utf8;base64,PD94bWwgdmVyc2lvbj0iMS4wIiBlbmNvZGluZz0iaXNvLTg4NTktMSI/Pgo8IS0tIEdlbmVyYXRvcjogQWRvYmUgSWxsdXN0cmF0b3IgMTkuMS4wLCBTVkcgRXhwb3J0IFBsdWctSW4gLiBTVkcgVmVyc2lvbjogNi4wMCBCdWlsZCAwKSAgLS0+CjxzdmcgeG1sbnM9Imh0dHA6Ly93d3cudzMub3JnLzIwMDAvc3ZnIiB4bWxuczp4bGluaz0iaHR0cDovL3d3dy53My5vcmcvMTk5OS94bGluayIgdmVyc2lvbj0iMS4xIiBpZD0iQ2FwYV8xIiB4PSIwcHgiIHk9IjBweCIgdmlld0JveD0iMCAwIDMxLjQ5NCAzMS40OTQiIHN0eWxlPSJlbmFibGUtYmFja2dyb3VuZDpuZXcgMCAwIDMxLjQ5NCAzMS40OTQ7IiB4bWw6c3BhY2U9InByZXNlcnZlIiB3aWR0aD0iMTI4cHgiIGhlaWdodD0iMTI4cHgiPgo8cGF0aCBkPSJNMTAuMjczLDUuMDA5YzAuNDQ0LTAuNDQ0LDEuMTQzLTAuNDQ0LDEuNTg3LDBjMC40MjksMC40MjksMC40MjksMS4xNDMsMCwxLjU3MWwtOC4wNDcsOC4wNDdoMjYuNTU0ICBjMC42MTksMCwxLjEyNywwLjQ5MiwxLjEyNywxLjExMWMwLDAuNjE5LTAuNTA4LDEuMTI3LTEuMTI3LDEuMTI3SDMuODEzbDguMDQ3LDguMDMyYzAuNDI5LDAuNDQ0LDAuNDI5LDEuMTU5LDAsMS41ODcgIGMtMC40NDQsMC40NDQtMS4xNDMsMC40NDQtMS41ODcsMGwtOS45NTItOS45NTJjLTAuNDI5LTAuNDI5LTAuNDI5LTEuMTQzLDAtMS41NzFMMTAuMjczLDUuMDA5eiIgZmlsbD0iIzAwNkRGMCIvPgo8Zz4KPC9nPgo8Zz4KPC9nPgo8Zz4KPC9nPgo8Zz4KPC9nPgo8Zz4KPC9nPgo8Zz4KPC9nPgo8Zz4KPC9nPgo8Zz4KPC9nPgo8Zz4KPC9nPgo8Zz4KPC9nPgo8Zz4KPC9nPgo8Zz4KPC9nPgo8Zz4KPC9nPgo8Zz4KPC9nPgo8Zz4KPC9nPgo8Zz4KPC9nPgo8Zz4KPC9nPgo8L3N2Zz4K';          \t\t\n" +
            "\t\t\t\t\t\t\t\t\n" +
            "\t\t\t\t\t\tif(MainChat.firstChild.classList[0] != \"back_img\") {\n" +
            "\t\t\t\t\t\t\tMainChat.insertBefore(div, MainChat.firstChild);\n" +
            "\t\t\t\t\t\t\t\n" +
            "\t\t\t\t\t\t}\n" +
            "\t\t\t\t\t\telse {\n" +
            "\t\t\t\t\t\t\t\n" +
            "\t\t\t\t\t\t}\n" +
            "\t\t\t\t\t\t\n" +
            "\t\t\t\t\t\tdiv.onclick = goback;\n" +
            "\t\t\t\t\t\t\n" +
            "\t\t\t},i * 100);\n" +
            "\t\t}\n" +
            "\t\t\t\t\t\n" +
            "\t\n" +
            "\tDistract_focus();\n" +
            "}\n" +
            "\n" +
            "\n" +
            "function goback_ifawailable() {\n" +
            "\t\n" +
            "\tDistract_focus();\n" +
            "\t\n" +
            "\tvar is_popups = false;\n" +
            "\t\n" +
            "\tvar OtherWindows = document.querySelectorAll(Sel_OtherWindows);\n" +
            "\tfor(var i = 0; i < OtherWindows.length; i++) {\n" +
            "\t\tvar OtherWindow = OtherWindows[i];\n" +
            "\t\tif(OtherWindow.innerHTML.length > 100)\n" +
            "        {\n" +
            "\t\t\t\tis_popups = true;\n" +
            "        }\n" +
            "\t}\n" +
            "\t\n" +
            "\tOtherWindows = document.querySelectorAll(Sel_OtherWindows2);\t\n" +
            "\tfor(var i = 0; i < OtherWindows.length; i++) {\n" +
            "\t\tvar OtherWindow = OtherWindows[i];\n" +
            "\t\tif(OtherWindow.innerHTML.length > 50)\n" +
            "        {\n" +
            "\t\t\t\tis_popups = true;\n" +
            "        }\n" +
            "\t}\n" +
            "\t\n" +
            "\n" +
            "\t\n" +
            "\tif(is_popups)\n" +
            "    {\n" +
            "\t\tvar kEvent = new Event(\"keydown\");\n" +
            "\t\tkEvent.keyCode = 27;\n" +
            "\t\twindow.dispatchEvent(kEvent);\n" +
            "\t\tconsole.log('OPEN_POP_UPS END ');\n" +
            "    }\n" +
            "\telse\n" +
            "\t{\n" +
            "\t\tgoback();\n" +
            "\t\twindow.HTMLOUT.No_Popup_left_goback();\n" +
            "\t}\n" +
            "\n" +
            "\tDistract_focus();\n" +
            "}\n" +
            "\n" +
            "function init_Forw() {\n" +
            "\t\n" +
            "\tvar AllChats = document.getElementsByClassName(Sel_allchats_list);\n" +
            "\tfor(var i = 0; i < AllChats.length; i++)\n" +
            "\t{\n" +
            "\t\tAllChats[i].onclick = goforw;\n" +
            "\t}\n" +
            "\n" +
            "}\n" +
            "\n" +
            "function init_all() {\n" +
            "\t\n" +
            "\tinit_Forw();\n" +
            "\t\n" +
            "\t\n" +
            "\tdocument.querySelector(Sel_win1).style.minWidth = window.innerWidth+\"px\";\n" +
            "    document.querySelector(Sel_win1).style.maxWidth = window.innerWidth+\"px\";\n" +
            "    document.querySelector(Sel_win2).style.minWidth = window.innerWidth+\"px\";\n" +
            "    document.querySelector(Sel_win2).style.maxWidth = window.innerWidth+\"px\";\n" +
            "    document.querySelector(Sel_app).style.minWidth = window.innerWidth+\"px\";\n" +
            "    document.querySelector(Sel_app).style.maxWidth = window.innerWidth+\"px\";\n" +
            "\t\n" +
            "\tdocument.querySelector(Sel_app).style.minHeight = \"100%\";\n" +
            "\tdocument.querySelector(Sel_app).style.maxHeight = \"100%\";\n" +
            "\t\n" +
            "\tvar OtherWindows = document.querySelectorAll(Sel_OtherWindows);\n" +
            "\n" +
            "\tfor(var i = 0; i < OtherWindows.length; i++) {\n" +
            "\t\n" +
            "\t\tvar OtherWindow = OtherWindows[i];\n" +
            "\t\t\n" +
            "\t\tif(i == 1)\n" +
            "\t\t{\n" +
            "\t\t\tOtherWindow.style.left = \"0\";\n" +
            "\t\t\tOtherWindow.style.right = \"0\";\n" +
            "\t\t\tOtherWindow.style.position = \"fixed\";\n" +
            "\t\t\tOtherWindow.style.height = \"100%\";\n" +
            "\t\t\t\n" +
            "\t\t}\n" +
            "\t\telse if(i == 2)\n" +
            "\t\t{\n" +
            "\t\t\tOtherWindow.style.left = \"0\";\n" +
            "\t\t\tOtherWindow.style.right = \"0\";\n" +
            "\t\t\tOtherWindow.style.position = \"fixed\";\n" +
            "\t\t}\n" +
            "\t\t\n" +
            "\t\tOtherWindow.style.minWidth = window.innerWidth+\"px\";\n" +
            "\t\tOtherWindow.style.maxWidth = window.innerWidth+\"px\";\n" +
            "\t\t\n" +
            "\t}\n" +
            "\t\n" +
            "\tinit_Forw();\n" +
            "\t\n" +
            "\tsetInterval(init_Forw,500);\n" +
            "\t\n" +
            "}\n" +
            "\n" +
            "\n" +
            "\n" +
            "\n" +
            "var In_time = setInterval( function() {  \n" +
            "\tif(document.querySelector(\".app\") != null)\n" +
            "    {\n" +
            "        clearInterval(In_time);\n" +
            "\t\tinit_all();\n" +
            "    }\n" +
            "\telse{\n" +
            "    \tconsole.log(\"Retrying\");\n" +
            "\t}\n" +
            "},500);";

    /**
     * Only replaced when the JS_Main preference holds something other than "default"; onCreate
     * runs it once, right after the start URL is requested.
     */
    String mainJs = "";


    // Called from the page script when no popup is left to close; a second call within 1.5s exits.
    @JavascriptInterface
    public void No_Popup_left_goback()
    {
        // Bridge calls arrive off the UI thread, so the exit is posted to the activity's UI
        // thread.
        if(exitPending)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exitApp();
                }
            });
        }
        else {
            exitPending = true;
            Toast.makeText(this,"Please click BACK again to exit",Toast.LENGTH_SHORT).show();
            // Clears the flag after 1500 ms. With a first press at 0 s, a second press at 1.0 s
            // exits, while one at 2.0 s shows the hint again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            },1500);
        }
    }

    /**
     * Calls Activity's own back handling, which the onBackPressed override skips because it routes
     * Back to the page script instead.
     */
    public void exitApp() {
        super.onBackPressed();
    }



    // Decodes the data URL held in base64Data into the Downloads folder and posts a notification to open it.
    public String saveBase64File()
    {


        // Expects a data URL of the form data:type/subtype;base64,payload; the substring calls
        // below rely on ':', '/', ';' and ',' in that order, and the catch covers only
        // IOException.
        String dataUrl = this.base64Data;

        System.out.println("NATIVE BASE64");
        File outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // Takes the text between the first '/' and the first ';' as the extension:
        // data:image/png;base64,... gives png, and data:image/svg+xml;... gives svg+xml. Slashes
        // and backslashes become '_' so the extension cannot add path segments.
        String extension = dataUrl.substring(dataUrl.indexOf("/") + 1, dataUrl.indexOf(";"))
                .replace('/', '_').replace('\\', '_');

        // A millisecond timestamp gives a new name per download, for example 12345.png.
        String fileName = System.currentTimeMillis() +"." +extension;
        File outputFile = new File(outputDir, fileName);
        try
        {


            if (!outputDir.exists())
            {
                outputDir.mkdirs();
            }

            // FileOutputStream below replaces the content anyway; creating the file first only
            // makes sure the entry exists.
            if (!outputFile.exists())
            {
                outputFile.createNewFile();
            }
            // The payload is everything after the first comma, decoded with standard Base64 rules.
            String base64EncodedString = dataUrl.substring(dataUrl.indexOf(",") + 1);
            byte[] decodedBytes = Base64.decode(base64EncodedString, Base64.DEFAULT);


            OutputStream os = new FileOutputStream(outputFile);
            os.write(decodedBytes);
            os.close();


            // Asks the media scanner to index the new file so media apps list it; the scan runs
            // asynchronously and its result is only logged.
            MediaScannerConnection.scanFile(this, new String[] { outputFile.toString() }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });

            String mimetype = dataUrl.substring(dataUrl.indexOf(":")+ 1, dataUrl.indexOf("/"));

            Intent i = new Intent();
            i.setAction(android.content.Intent.ACTION_VIEW);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {

                Uri contentUri = FileProvider.getUriForFile(context, activity.getApplicationContext().getPackageName() + ".mypackage.provider",outputFile);

                i.setDataAndType(contentUri, mimetype + "/*");
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            else
            {
                i.setDataAndType(Uri.fromFile(outputFile),mimetype + "/*");
            }


            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, 0);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle("File Downloaded")
                            .setContentText(fileName)
                            .setContentIntent(pendingIntent);
            Notification noti = mBuilder.build();
            // Auto-cancel removes the notification when it is tapped.
            noti.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The fixed id means a later download's notification replaces the earlier one instead
            // of stacking.
            manager.notify(85851, noti);



        }
        catch (IOException e)
        {
            Log.w("ExternalStorage", "Error writing " + outputFile, e);
            Toast.makeText(getApplicationContext(),"Error Downloading File !",Toast.LENGTH_LONG).show();
        }
        // The target path is returned even when the catch ran; the onGranted caller ignores the
        // result.
        return outputFile.toString();
    }

    @JavascriptInterface
    public void createAndSaveFileFromBase64Url(String url)
    {
        // Stored first because the permission check may finish later, through the storage helper's
        // onGranted, which then calls saveBase64File.
        this.base64Data = url;

        storagePermission.checkPermission();

    }

    /**
     * Request code 100 comes from onShowFileChooser. parseResult turns a cancelled or empty result
     * into null, which still answers the page's pending chooser.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 100) {

            if (fileChooserCallback == null)
                return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            }
            fileChooserCallback = null;
        } else if (requestCode == 1) {
            // Single-Uri chooser path: the picked Uri is delivered only on RESULT_OK, otherwise
            // null, and the callback is then cleared so it is answered once.
            if (fileChooserUriCallback == null)
                return;
            Uri result = null;
            if (intent != null && resultCode == RESULT_OK)
                result = intent.getData();
            fileChooserUriCallback.onReceiveValue(result);
            fileChooserUriCallback = null;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every result is passed to all three helpers in a fixed order; all of them are created in
        // onCreate, so this must not run before then.
        audioPermission.handleRequestResult(requestCode, permissions, grantResults);
        cameraPermission.handleRequestResult(requestCode, permissions, grantResults);
        storagePermission.handleRequestResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // super is not called here. Back goes to the page script, which either closes an overlay
        // or calls No_Popup_left_goback, and only that path can end in exitApp.
        try
        {   webView.loadUrl("javascript:" + backJs);
        } catch (Exception e)
        {   e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forces a non-fullscreen window so the status bar stays visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_whatscan);

        activity = this;
        // The application context serves preferences, FileProvider and toasts that must not hold
        // the activity.
        context = getApplicationContext();

        adManager = new AdManager(activity);








        webView = ((WebView)findViewById(R.id.webview));


        // Each stored script replaces its built-in default unless the preference is missing or
        // equals the sentinel "default".
        String main = AppUtils.getPref(context,"JS_Main","default");
        String afterPageLoad = AppUtils.getPref(context,"JS_AfterpPageLoad","default");
        String download = AppUtils.getPref(context,"JS_Download","default");
        String back = AppUtils.getPref(context,"JS_Goback","default");

        mainJs=(main.equals("default")) ? mainJs : main ;
        afterPageLoadJs=(afterPageLoad.equals("default")) ? afterPageLoadJs : afterPageLoad ;
        downloadJs=(download.equals("default")) ? downloadJs : download ;
        backJs=(back.equals("default")) ? backJs : back ;



        // From Honeycomb on-screen zoom buttons are turned off through settings. Older WebViews
        // are reached by reflection to hide the zoom controller, and any failure there is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        }else {

            try {
                final Method getControls = webView.getClass().getMethod("getZoomButtonsController");
                ZoomButtonsController controller = (ZoomButtonsController) getControls.invoke(webView);
                controller.getContainer().setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }

        // Microphone helper with request code 10. On grant, above Lollipop, it grants every
        // resource of the stored page request, so pendingPermissionRequest must already be set, as
        // onPermissionRequest does before calling checkPermission.
        audioPermission = new PermissionHelper(this, getApplicationContext(), "android.permission.RECORD_AUDIO", 10, true, "We need microphone permission for record audio !", "We need microphone permission for record audio !", new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                    pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
            }

            @Override
            public void onDenied() {
            }
        });


        // Camera helper with request code 11; on grant it allows only video capture on the stored
        // request, not the other resources it asked for.
        cameraPermission = new PermissionHelper(this, getApplicationContext(), "android.permission.CAMERA", 11, true, "We need camera permission for capture photos and videos, please allow !", "We need camera permission for capture photos and videos, please allow !", new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                    pendingPermissionRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            }

            @Override
            public void onDenied() {

            }
        });


        webView.setWebChromeClient(new WebChromeClient() {




            // Confirms every alert at once and returns true, so no dialog appears and the page's
            // alert() returns immediately.
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                result.confirm();

                return true;
            }



            @Override
            public void onPermissionRequest(PermissionRequest request) {


                // Above Lollipop the request is stored, then each requested resource is sent to
                // its helper; resources other than audio and video capture are left alone.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {

                    pendingPermissionRequest = request;

                    String[] requestedResources = request.getResources();
                    for (String r : requestedResources) {
                        System.out.println("NEED PERMISSION = "+r);
                        switch (r)
                        {
                            // These strings are the values of
                            // PermissionRequest.RESOURCE_AUDIO_CAPTURE and RESOURCE_VIDEO_CAPTURE.
                            case "android.webkit.resource.AUDIO_CAPTURE":
                                audioPermission.checkPermission();
                                break;
                            case "android.webkit.resource.VIDEO_CAPTURE":
                                cameraPermission.checkPermission();
                                break;
                            default:

                                break;
                        }
                    }
                }

            }

            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // An earlier chooser still pending is answered with null, so the old request ends
                // before the new callback is stored.
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(null);
                    fileChooserCallback = null;
                }
                fileChooserCallback = filePathCallback;
                Intent intent = null;

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    intent = fileChooserParams.createIntent();
                }


                try{
                    // The result comes back in onActivityResult with request code 100.
                    activity.startActivityForResult(intent, 100);
                }catch(ActivityNotFoundException e){
                    // With no app to pick files, the callback is dropped and false is returned, so
                    // the WebView treats the chooser as not shown.
                    fileChooserCallback = null;
                    Toast.makeText(getApplicationContext(),"Cannot Open File Chooser",Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }


        });


        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {


                if(url.contains("www.whatsapp.com"))
                {
                }

                System.out.println("PAGE LOADED "+url);
                // Injected on every finished load, including later navigations; the script itself
                // waits for the app element, so an early injection still works.
                webView.loadUrl("javascript:"+afterPageLoadJs);



                try{
                    // The dialog is dismissed on the first finished load; the catch also covers a
                    // dialog that failed to be created.
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();
                }catch (Exception e){e.printStackTrace();}

            }

        });

        try {
            // Not cancelable, so the loading dialog blocks input until onPageFinished dismisses
            // it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading Services..");
            progressDialog.show();
        }catch(Exception e){e.printStackTrace();}




        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            // Lets page audio and video start without a tap.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        webView.getSettings().setSaveFormData(true);



        /**
         * loads images automatically
         */
        webView.getSettings().setLoadsImagesAutomatically(true);

        /**
         * let the view table to fit the screen width
         */
        webView.getSettings().setUseWideViewPort(true);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
        }

        /**
         * allow network image always
         */
        webView.getSettings().setBlockNetworkImage(false);

        /**
         * allow network load always
         */
        webView.getSettings().setBlockNetworkLoads(false);

        /**
         * set layout algorithm to normal
         */
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        /**
         * open links in different windows is allowed
         */
        webView.getSettings().setSupportMultipleWindows(true);

        /**
         * allow window.open() i.e scripts open windows automatically
         */
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        /**
         * load pages zoomed out to fit the screen
         */
        webView.getSettings().setLoadWithOverviewMode(true);


        // The WebView does not take focus by itself when it first gets focus requests.
        webView.getSettings().setNeedInitialFocus(false);

        /**
         * cache is working
         */
        webView.getSettings().setAppCacheEnabled(true);

        /**
         * database caching is working
         */
        webView.getSettings().setDatabaseEnabled(true);

        /**
         * dom storage is working
         */
        webView.getSettings().setDomStorageEnabled(true);

        /**
         * geolocation is working
         */
        webView.getSettings().setGeolocationEnabled(true);


        // Exposes this activity as window.HTMLOUT; page scripts can call its three
        // @JavascriptInterface methods. It is registered before the start URL loads.
        webView.addJavascriptInterface(this, "HTMLOUT");

        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
        }

        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                System.out.println("NATIVE DOWNLOAD CALLED , URL = "+url);

                // Blob URLs are fetched by injected JS, which hands the data URL back via createAndSaveFileFromBase64Url
                if(url.startsWith("blob:http"))
                {
                    // Letters, digits, ':' and '/' stay unchanged and other characters are
                    // percent-escaped, so the URL can sit inside the script's double-quoted
                    // string.
                    String encodedUrl = Uri.encode(url, ":/");
                    System.out.println("URL IS BLOB");

                    webView.loadUrl("javascript:"+downloadJs.replace("REPLACE_HERE_BLOB_NEW_URL_SSSSSSSSSSSSSSSSSSSSS",encodedUrl));
                    System.out.println("*******************");
                    System.out.println("****TEST JS********");
                    System.out.println(downloadJs.replace("REPLACE_HERE_BLOB_NEW_URL_SSSSSSSSSSSSSSSSSSSSS",encodedUrl));
                    System.out.println("*******************");

                }


            }
        });



        // The site sees a desktop browser user agent instead of the WebView default.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2227.1 Safari/537.36");
        webView.loadUrl("https://web.whatsapp.com/\ud83c\udf10/en");

        // Runs in whatever document the WebView holds at this moment, unlike afterPageLoadJs,
        // which is injected again after each finished load.
        webView.loadUrl("javascript:"+mainJs);

        new UpdateChecker(activity).checkForUpdates();
        UpdateChecker.getDeviceId();

        // Created last, yet createAndSaveFileFromBase64Url needs it; page downloads only reach
        // that method after onCreate has returned. On grant it saves the stored base64Data.
        this.storagePermission = new PermissionHelper(this, getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE", 10, true, "We need storage permission for downloading files !", "We need storage permission for downloading files !", new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                saveBase64File();
            }

            @Override
            public void onDenied() {
            }
        });

    }


    @JavascriptInterface
    public void toast(final String message)
    {
        // Bridge calls run on a WebView thread, so the toast is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity,message,Toast.LENGTH_LONG).show();
            }
        });
    }

}
