package com.dortenia.avtools;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AliYunASR {

    /**
     * Sends raw 16 kHz 16-bit mono PCM to Aliyun's one-sentence recognition and returns the text.
     * Throws when the HTTP status is not 200 or the answer's status is not 20000000.
     */
    public static String recognizeFile(String filePath) throws Exception {
        String url = "https://nls-gateway.cn-shanghai.aliyuncs.com/stream/v1/asr?appkey=YOUR_APPKEY&format=pcm&sample_rate=16000";
        HttpURLConnection oConnection = (HttpURLConnection) (new URL(url)).openConnection();
        oConnection.setRequestProperty("X-NLS-Token", "YOUR_TOKEN");
        BaiduRestAPI.post(oConnection, "application/octet-stream", Utils.readFileBytes(new File(filePath)));
        int code = oConnection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("Aliyun ASR: HTTP status " + code);
        }
        JSONObject data = new JSONObject(BaiduRestAPI.readResponse(oConnection));
        int status = data.getInt("status");
        if (status != 20000000) {
            throw new IOException("Aliyun ASR: status " + status);
        }
        return data.getString("result");
    }
}
