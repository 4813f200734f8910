/*
 * Static helpers for calls to the Baidu speech service over HTTPS. fetchAccessToken fills
 * accessToken and deviceId, which recognizeFile and synthesize embed in their requests, so it has
 * to succeed first. Both calls send their data through post; recognizeFile returns the answer text
 * from readResponse, and synthesize saves an audio answer to a file.
 */
package com.dortenia.avtools;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class BaiduRestAPI {
    /**
     * Empty until fetchAccessToken succeeds; both speech calls send whatever value it holds.
     */
    public static String accessToken="";
    /**
     * Replaced by SettingFragment.initRegNumber in fetchAccessToken, after the token has been
     * read.
     */
    private static String deviceId="1234567890";

    public static String recognizeFile(String filePath, boolean isEnglish) throws Exception{
        File oAudio=new File(filePath);
        // Language is en or zh; the token and device id go in the query string, not the body.
        String url="https://vop.baidu.com/server_api?lan="+(isEnglish?"en":"zh")+"&cuid="+deviceId+"&token="+accessToken;
        HttpURLConnection oConnection = (HttpURLConnection)(new URL(url)).openConnection();
        // The file's bytes are sent unchanged under a PCM content type at an 8000 Hz rate, so the
        // file must already be in that format.
        post(oConnection, "audio/pcm;rate=8000", Utils.readFileBytes(oAudio));
        return readResponse(oConnection);
    }

    /**
     * Posts body as contentType on the opened connection, which may already carry other headers.
     * Waits 30 seconds to connect and 90 seconds for the answer.
     */
    static void post(HttpURLConnection oConnection, String contentType, byte[] body) throws Exception {
        oConnection.setRequestMethod("POST");
        oConnection.setRequestProperty("Content-Type",contentType);
        oConnection.setConnectTimeout(30000);
        oConnection.setReadTimeout(90000);
        oConnection.setDoInput(true);
        oConnection.setDoOutput(true);
        // The try block closes the output stream even when the write throws.
        try (DataOutputStream out = new DataOutputStream(oConnection.getOutputStream())) {
            out.write(body);
            out.flush();
        }
    }

    public static String readResponse(HttpURLConnection oConnection) throws Exception{
        // Only a 200 answer is read; any other status gives an empty string and no error body.
        if (oConnection.getResponseCode()==HttpURLConnection.HTTP_OK) {
            InputStream in=oConnection.getInputStream();
            StringBuffer responseB = new StringBuffer();
            try (BufferedReader br=new BufferedReader(new InputStreamReader(in))) {
                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    responseB.append(line);
                    // Each line ends with a carriage return instead of its original break, so a\nb
                    // comes back as a\rb\r.
                    responseB.append('\r');
                }
            }
            return responseB.toString();
        }
        else
            return "";
    }

    public static void fetchAccessToken() throws Exception {
        String responseB ="";
        // post is not called, so the request uses the connection's default GET with the
        // credentials in the query.
        HttpURLConnection connection = (HttpURLConnection)(new URL("https://openapi.baidu.com/oauth/2.0/token?grant_type=client_credentials"
                +"&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET")).openConnection();
        responseB = readResponse(connection);
        // An empty response from a non-200 answer makes the JSONObject constructor throw, and a
        // missing access_token key throws in getString, so neither static field changes then.
        JSONObject data = new JSONObject(responseB);
        accessToken = data.getString("access_token");
        deviceId=new String(SettingFragment.initRegNumber);

    }

    /**
     * Sends the text to Baidu's speech synthesis and writes the mp3 it answers to path. An error
     * answer (JSON, not audio) writes nothing, and the file of an earlier call is removed first so
     * it is not taken for this call's audio.
     */
    public static void synthesize(String text, String path) throws Exception {
        // Baidu speaker values carry the speaker number as their digits.
        String speaker = SettingFragment.speakerValues[SettingFragment.ttsSpeaker].replaceAll("[^0-9]", "");
        // Only the text is URL-encoded as UTF-8; the token, device id and speech settings are
        // inserted as they are.
        String body = "tex=" + URLEncoder.encode(text, "UTF-8") + "&tok=" + accessToken + "&cuid=" + deviceId
                + "&ctp=1&lan=zh&spd=" + SettingFragment.ttsSpeed + "&pit=" + SettingFragment.ttsTone
                + "&vol=" + SettingFragment.ttsVolume + "&per=" + speaker + "&aue=3";
        HttpURLConnection oConnection = (HttpURLConnection)(new URL("https://tsn.baidu.com/text2audio")).openConnection();
        post(oConnection, "application/x-www-form-urlencoded", body.getBytes("UTF-8"));
        new File(path).delete();
        String contentType = oConnection.getContentType();
        // A null content type or a non-audio one leaves no file at path.
        if (contentType != null && contentType.startsWith("audio")) {
            InputStream in = oConnection.getInputStream();
            FileOutputStream fs = new FileOutputStream(path);
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                fs.write(buffer, 0, n);
            }
            fs.close();
            in.close();
        }
    }
}
