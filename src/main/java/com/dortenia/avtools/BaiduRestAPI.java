package com.dortenia.avtools;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class BaiduRestAPI {
    public static String accessToken="";
    private static String deviceId="1234567890";

    public static String recognizeFile(String filePath, boolean isEnglish) throws Exception{
        File oAudio=new File(filePath);
        String url="https://vop.baidu.com/server_api?lan="+(isEnglish?"en":"zh")+"&cuid="+deviceId+"&token="+accessToken;
        HttpURLConnection oConnection = (HttpURLConnection)(new URL(url)).openConnection();
        oConnection.setRequestMethod("POST");
        // The body is the raw file bytes, declared as PCM at 8000 Hz, so the file must already be
        // in that form.
        oConnection.setRequestProperty("Content-Type","audio/pcm;rate=8000");
        // Waits 30 seconds to connect and 90 seconds for the recognition result.
        oConnection.setConnectTimeout(30000);
        oConnection.setReadTimeout(90000);
        oConnection.setDoInput(true);
        oConnection.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(oConnection.getOutputStream());
        out.write(Utils.readFileBytes(oAudio));
        out.flush();
        out.close();
        return readResponse(oConnection);
    }

    public static String readResponse(HttpURLConnection oConnection) throws Exception{
        // Any non-OK status gives an empty string rather than an exception.
        if (oConnection.getResponseCode()==HttpURLConnection.HTTP_OK) {
            InputStream in=oConnection.getInputStream();
            BufferedReader br=new BufferedReader(new InputStreamReader(in));
            StringBuffer responseB = new StringBuffer();
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                responseB.append(line);
                // Lines are joined with '\r', leaving a trailing '\r'.
                responseB.append('\r');
            }
            br.close();
            return responseB.toString();
        }
        else
            return "";
    }

    public static void fetchAccessToken() throws Exception {
        String responseB ="";
        HttpURLConnection connection = (HttpURLConnection)(new URL("https://openapi.baidu.com/oauth/2.0/token?grant_type=client_credentials"
                +"&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET")).openConnection();
        responseB = readResponse(connection);
        // An empty response from a failed request makes JSONObject throw, leaving accessToken
        // unchanged.
        JSONObject data = new JSONObject(responseB);
        accessToken = data.getString("access_token");
        deviceId=new String(SettingFragment.initRegNumber);

    }
}
