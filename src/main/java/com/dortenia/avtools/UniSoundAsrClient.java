/*
 * Sends one audio file to a speech recognition web service and returns its text. recognizeSpeech
 * POSTs the file's bytes as 16-bit PCM WAV at 16 kHz and reads the reply as UTF-8 plain text. It
 * returns null on a non-200 status or on any exception, and always disconnects in finally.
 */
package com.dortenia.avtools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UniSoundAsrClient {
    /**
     * Returns the response lines joined with no separator, or null on failure.
     */
    public static String recognizeSpeech(String audioPath) {
        FileInputStream inputStream = null;
        HttpURLConnection conn = null;
        try {
            // The registration number from SettingFragment is sent as the id query parameter.
            String asrUrl = "http://api.hivoice.cn/USCService/WebApi?appkey=YOUR_APPKEY&userid=YOUR_USERID&id=" + SettingFragment.initRegNumber;
            conn = (HttpURLConnection) new URL(asrUrl).openConnection();
            conn.setRequestProperty("Content-Type", "audio/x-wav;codec=pcm;bit=16;rate=16000");
            conn.setRequestProperty("Accept", "text/plain");
            conn.setRequestProperty("Accept-Language","zh_CN");
            conn.setRequestProperty("Accept-Charset", "utf-8");
            conn.setRequestProperty("Accept-Topic", "general");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(90000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The body is streamed in 640-byte reads until end of file. It is flushed and closed
            // before getResponseCode, which completes the request.
            OutputStream outputStream = conn.getOutputStream();
            byte[] buffer = new byte[640];
            inputStream = new FileInputStream(new File(audioPath));
            int byteCount;
            while ((byteCount = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, byteCount);
            }
            inputStream.close();

            String buf, result = "";
            outputStream.flush();
            outputStream.close();
            // Only status 200 is read; any other status returns null without reading the body.
            if (conn.getResponseCode() == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                while ((buf = br.readLine()) != null) {
                    result += buf;
                }
                br.close();
                return result;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // Closes the input here too, in case an exception happens before the close above.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
