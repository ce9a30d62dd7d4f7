/*
 * Hooks a game's embedded WebView. Payment-app URL schemes go to an external activity, and other
 * navigations go through the GameWebViewDelegate. Each resource request is first checked for
 * purchase events; for two specific game ids it may then be answered from GameCache or from
 * bundled asset copies of images and scripts. Purchase tracking keeps the last prepay amount,
 * order and open id in fields, so a prepay URL must pass before its report URL. The last reported
 * order is stored in SharedPreferences so one order is not reported twice. getParameter and
 * loadJSON are static helpers for query parsing and plain text fetching.
 */
package com.prinetro.fire233.sdk.browser.x5webview;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.qq.gdt.action.GDTAction;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.prinetro.fire233.sdk.GameSDKAndroid;
import com.prinetro.fire233.sdk.browser.base.GameWebViewDelegate;
import com.prinetro.fire233.sdk.browser.cache.GameCache;
import com.prinetro.fire233.sdk.plugin.GameCpsPromotoReport;
import com.prinetro.fire233.sdk.util.ImageCacheLoader;
import com.prinetro.fire233.sdk.util.JavaScriptCacheLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GameX5WebViewClient extends WebViewClient {

    private GameWebViewDelegate mWebViewDelegate;
    public GameX5WebViewClient(GameWebViewDelegate webViewDelegate) {
        this.mWebViewDelegate = webViewDelegate;
        // Field initializers run before this body, so header already exists here, and the
        // sdkChannel assigned below is not reset by its own initializer.
        header.put("Access-Control-Allow-Origin", "*");
        header.put("Access-Control-Allow-Headers", "Content-Type");
        try {
            // If the manifest has no meta-data bundle, metaData is null and the resulting
            // exception leaves sdkChannel as the empty string, which disables purchase tracking in
            // userActionLog.
            sdkChannel =  webViewDelegate.getActivity().getPackageManager().getApplicationInfo(webViewDelegate.getActivity().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("sdk_channel");
            Log.d("GameX5WebView","get channel:" + sdkChannel);
        } catch (Exception e) {
            e.printStackTrace();
            sdkChannel = "";
        }
    }

    private Map<String,String> header = new HashMap<>();
    /**
     * Asset资源路径
     */
    public final static String ASSETS_PREFIX = "res";

    private String sdkChannel = "";
    /**
     * These three fields carry state between requests: they are set when a prepay URL is seen and
     * read later when a pay-report URL arrives on the same instance.
     */
    private String game_order = "0";
    private String openid = "0";
    private String money = "0";

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {

        if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith("weixin://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                mWebViewDelegate.getActivity().startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(mWebViewDelegate.getActivity(), "无法打开支付应用，请确认已安装", Toast.LENGTH_LONG).show();
            }
            return true;
        }
        else if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith("mqqopensdkapi://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                mWebViewDelegate.getActivity().startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(mWebViewDelegate.getActivity(), "无法打开支付应用，请确认已安装", Toast.LENGTH_LONG).show();
            }
            return true;
        }

        // A URL that the delegate does not handle is loaded here, once; the WebView then loads nothing.
        if (!mWebViewDelegate.shouldOverrideUrlLoading(url)) {
            webView.loadUrl(url);
        }

        return true;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        // The base class runs first, then the delegate is told about the new page with the same
        // URL and favicon.
        super.onPageStarted(webView, url, bitmap);
        mWebViewDelegate.onPageStarted(url, bitmap);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        try {
            // Runs for every request, whatever the game id; any failure in tracking is swallowed
            // so resource loading continues.
            userActionLog(webResourceRequest.getUrl().toString());
        }catch (Exception e){
            e.printStackTrace();
        }

        // For this game id, requests go to GameCache; a null result, including one caused by an
        // IOException, falls back to the default loading.
        if ("200186".equals(GameSDKAndroid.getGameMicroClientGameId())) {
            Uri uri = webResourceRequest.getUrl();
            WebResourceResponse webResourceResponse = null;
            try {
                webResourceResponse = interceptRequest(uri);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (webResourceResponse == null)
                return super.shouldInterceptRequest(webView, webResourceRequest);
            return webResourceResponse;
        }

        if(GameSDKAndroid.getGameMicroClientGameId() != null && GameSDKAndroid.getGameMicroClientGameId().equals("1")){
            // The do-while(false) block lets every miss or failure use break to reach the single
            // fallback to the default response after the loop.
            do {
                try {
                    if ( ImageCacheLoader.getInstance(mWebViewDelegate.getActivity()).shouldLoadFromCache(webResourceRequest) ) {
                        try {
                            ImageCacheLoader.ImageCacheItem item = ImageCacheLoader.getInstance(mWebViewDelegate.getActivity()).getImageCacheItem(
                                    webResourceRequest.getUrl());
                            if (item == null)
                                break;
                            // The asset path is "res" joined to the item's local path with no
                            // separator, and the image is always served as image/png.
                            InputStream input = mWebViewDelegate.getActivity().getAssets().open(ASSETS_PREFIX + item.imageLocalPath);
                            return new WebResourceResponse("image/png", "UTF-8", input);

                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }else if( JavaScriptCacheLoader.getInstance(mWebViewDelegate.getActivity()).shouldLoadFromCache(webResourceRequest) ){
                        try{
                            JavaScriptCacheLoader.JSCacheItem item = JavaScriptCacheLoader.getInstance(mWebViewDelegate.getActivity()).getJSCacheItem(webResourceRequest.getUrl());
                            if(item == null)
                                break;
                            InputStream input = mWebViewDelegate.getActivity().getAssets().open(ASSETS_PREFIX+item.jsLocalPath);
                            // The MIME type comes from the script name: a name ending in ".modo"
                            // is served as binary, anything else as JavaScript.
                            if(item.jsName.endsWith(".modo")){
                                return new WebResourceResponse("application/octet-stream", "UTF-8", input);
                            }else{
                                return new WebResourceResponse("application/javascript", "UTF-8", input);
                            }
                        }catch(Exception e){
                            break;
                        }
                    }else{
                        Log.i("sss","shouldOverrideUrlLoading3333");
                    }
                }catch(Exception e){
                    break;
                }
            } while (false);
            return super.shouldInterceptRequest(webView, webResourceRequest);
        }
        return super.shouldInterceptRequest(webView, webResourceRequest);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private WebResourceResponse interceptRequest(Uri uri) throws IOException {
        // The instance obtained from GameCache.get() is handed back through GameCache.put once its
        // response has been produced.
        GameCache memoryCaches = GameCache.get();
        WebResourceResponse webResourceResponse = memoryCaches.interceptRequest(uri);
        GameCache.put(memoryCaches);
        return webResourceResponse;
    }


    private void userActionLog(String url) {
        // Purchase tracking runs only when the manifest channel is exactly "marketappsdk".
        if(sdkChannel.equals("marketappsdk")){
            marketAppSdkActionLog(url);
        }
    }

    private void marketAppSdkActionLog(String url) {
        if(!"".equals(url)){
            // A prepay URL overwrites all three fields; a missing payment_amount is turned into
            // "0", while a missing order or open id stays null.
            if(url.contains("d.gamevendor.example/preparepay")){
                HashMap<String, String> mapRequest =GameX5WebViewClient.getParameter(url);
                money = mapRequest.get("payment_amount");
                game_order = mapRequest.get("game_payorder");
                openid = mapRequest.get("open_id");
                Log.i("sss", "gdtApplog:money2 update:" + money);
                if(money == null)
                    money = "0";
            }
            if(url.contains("game.gamevendor.example/gameReport/pay") || url.contains("gamexd.gamevendor.example/gameReport/pay")){
                Log.i("sss", "gdtApplog:url mody:" + url+" game_order:"+game_order);
                SharedPreferences sharedPreferences =  mWebViewDelegate.getActivity().getSharedPreferences("report_log", Context.MODE_PRIVATE);
                String oldOrder = sharedPreferences.getString("game_order", "");
                // Reporting happens only when this order differs from the last one stored, so
                // repeated report URLs for the same order send nothing.
                if("".equals(oldOrder) || !game_order.equals(oldOrder)){
                    Float f = Float.valueOf(money);
                    // The amount is truncated to whole units: money "12.5" gives 12, sent as value
                    // "1200" and payment_amount "12"; "0.5" gives 0.
                    Integer amount = f.intValue();

                    if(amount == 0){
                        // A zero amount returns before the order is stored, so a later report with
                        // the same order can still be sent.
                        return;
                    }

                    try {
                        JSONObject json = new JSONObject();
                        json.put("value", ""+amount*100);
                        GDTAction.logAction("PURCHASE", json);

                        Log.i("sss", "gdtApplog:url logAction:" + game_order);

                        JSONObject params_json = new JSONObject();
                        params_json.put("payment_amount",""+amount);
                        params_json.put("game_payorder",game_order);
                        params_json.put("openid",openid);
                        GameCpsPromotoReport.sendReportLog(mWebViewDelegate.getActivity(), "purchase", params_json.toString());

                        Log.i("sss", "gdtApplog:url sendReortLog:" + game_order);

                    } catch (Exception e) {
                    }

                    // The order is stored even if reporting threw above; commit writes
                    // synchronously before the method returns.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("game_order",game_order);
                    editor.commit();
                }
            }
        }
    }

    public static HashMap<String,String> getParameter(String url){
        HashMap<String,String> mapRequest = new HashMap<String,String>();
        try{
            // The whole URL is decoded before splitting, so "?a=1&b=x%3Dy" yields a="1" and
            // b="x=y", because each pair splits at its first '='.
            url = URLDecoder.decode(url,"utf-8");
            if (url.indexOf('?') != -1){
                String str[] = url.substring(url.indexOf('?') + 1).split("&");
                // A repeated key keeps its last value; a pair with no '=' throws inside the loop,
                // and the method then returns null instead of a partial map.
                for(int i = 0;i<str.length;i++){mapRequest.put(str[i].substring(0, str[i].indexOf("=")), str[i].substring(str[i].indexOf("=") + 1));}
            }
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        return mapRequest;
    }

    /**
     * The lines are joined with no separators. On an IOException an empty string is returned.
     */
    public static String loadJSON(String url)
    {
        StringBuilder json = new StringBuilder();
        BufferedReader in = null;
        try{URL jsonUrl = new URL(url);
            URLConnection connection = jsonUrl.openConnection();
            in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            String inputLine;
            // readLine drops line terminators, which is why lines end up joined with nothing
            // between them.
            while ((inputLine = in.readLine()) != null)
            {
                json.append(inputLine);
            }
            in.close();
        }catch(IOException e){
            e.printStackTrace();
            // Any text read before the failure is discarded, so callers never get partial content.
            json.setLength(0);
            try { if (in != null) in.close(); } catch (IOException ignored) { }
        }
        return json.toString();
    }

}
