package app.ui;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class JsonFetcher {

    public JSONObject responseJson;

    /**
     * Sends the request with JSON accept and content-type headers and parses the body as a
     * JSONObject.
     */
    public JSONObject fetchJson(i.a.a.f0.f_2 httpMethod, String url) throws i.a.a.c0.d_2 {
        i.a.a.g0.g.g_2 dhhc = new i.a.a.g0.g.g_2();
        i.a.a.c0.j.e_2 httpRequest = new i.a.a.c0.j.e_2(url);
        httpRequest.j = httpMethod;
        httpRequest.b("Accept", "application/json");
        httpRequest.b("Content-type", "application/json");
        i.a.a.o response = dhhc.a(httpRequest);
        if (response != null) {
            Log.i(" Update Status Code", "response not null " + ((i.a.a.i0.m) ((i.a.a.i0.g_2) response).e).d);
            i.a.a.z statusLine = ((i.a.a.i0.g_2) response).e;
            // None of these status branches act. The body is parsed for every status, including
            // 4xx and 5xx.
            if (((i.a.a.i0.m) statusLine).d == 502) {
            } else if (((i.a.a.i0.m) statusLine).d == 405) {
            } else if (((i.a.a.i0.m) statusLine).d == 400) {
            } else if (((i.a.a.i0.m) statusLine).d == 403) {
            } else if (((i.a.a.i0.m) statusLine).d == 404) {
            } else if (((i.a.a.i0.m) statusLine).d == 500 ||
                    ((i.a.a.i0.m) statusLine).d == 200) {
            }

            try {
                InputStream inputStream = ((i.a.a.i0.g_2) response).f.getContent();
                BufferedInputStream buf = new BufferedInputStream(inputStream);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int current = 0;
                // Reads one byte at a time until -1. baos.toString() then decodes with the
                // platform default charset.
                while ((current = buf.read()) != -1) {
                    baos.write((byte) current);
                }
                 responseJson = new JSONObject(baos.toString());
            } catch (Exception e) {
                // an unreadable or non-JSON body leaves the previous result in place
            }
        }
        // A null response also returns whatever the previous call stored.
        return responseJson;
    }
}
