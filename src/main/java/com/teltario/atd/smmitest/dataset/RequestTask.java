/*
 * Sends an HTTP GET on a background thread and turns the reply into a message for the screen.
 * doInBackground returns the response body on status 200, and returns "fail" on any protocol or
 * I/O error, including any other status code. onPostExecute runs on the UI thread after that, maps
 * the result to a localized string and broadcasts it as the "strResult" extra of an
 * "UPLOADDATA_BROADCAST" intent.
 */
package com.teltario.atd.smmitest.dataset;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.teltario.atd.smmitest.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RequestTask extends AsyncTask<String, String, String> {
    Activity mActivity;

    public RequestTask(Activity activity)
    {
        this.mActivity = activity;
    }

    @Override
    protected String doInBackground(String... uri) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response;
        String responseString = null;
        try {
            // Only the first URL passed to execute is requested; any further arguments are
            // ignored.
            response = httpclient.execute(new HttpGet(uri[0]));
            StatusLine statusLine = response.getStatusLine();
            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                responseString = out.toString();
                System.out.println("data_response " + responseString);
                out.close();
                System.out.println("upload success");
            } else{
                //Closes the connection.
                response.getEntity().getContent().close();
                // Throwing here sends a non-200 reply into the IOException handler below, so it
                // yields "fail" just like a lost connection.
                throw new IOException(statusLine.getReasonPhrase());
            }
        } catch (ClientProtocolException e) {
            System.out.println("upload fail");
            responseString = "fail";
        } catch (IOException e) {
            System.out.println("upload fail");
            responseString = "fail";
        }
        return responseString;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        String strResult = "";
        System.out.println("data_result " + result);
        // The body is matched exactly. Example: a body of "SUCCESS" shows the success string,
        // "FAIL: x" is shown word for word, the locally set "fail" shows the connect-failure
        // string, and any other text shows the generic upload-failure string.
        if (result.equals("SUCCESS")) {
            strResult = mActivity.getString(R.string.Upload_Success);
        } else if (result.startsWith("FAIL")) {
            strResult = result;
        } else if (result.equals("fail")) {
            strResult = mActivity.getString(R.string.Upload_Connect_Fail);
        } else {
            strResult = mActivity.getString(R.string.Upload_Upload_Fail);
        }
        Intent i = new Intent("UPLOADDATA_BROADCAST");
        i.putExtra("strResult", strResult);
        mActivity.sendBroadcast(i);
    }
}
