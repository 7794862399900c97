/*
 * Static helpers that send an HTTP request through URLConnection and return the response body, the
 * status code, or both wrapped in a DbHttpResponse. The two four-argument sendHttpRequest
 * overloads post a body whose content type defaults to windows-1252 form encoding, and they join
 * response lines without separators. The Authorization-carrying variants send UTF-8 and copy UTF-8
 * response bodies through IOUtils. Each call opens its own connection, and no state is shared
 * between calls. Failures surface in several ways: a dropped stream becomes a JSON error object,
 * some caught exceptions become "" or the sentinel codes 999 and 9999, and the rest are thrown to
 * the caller.
 */
package com.lorrilia.techanywhere;

import android.util.Log;

import com.lorrilia.helpers.DbHttpResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DroidHttpRequest {

    public static String sendHttpRequest(String url, String paramString, String requestContentType) throws Exception {
        URLConnection connection = null;
        String requestContentType2;
        String str = "application/x-www-form-urlencoded;charset=windows-1252";
        String str2 = "";
        String str3;
        try {
            // A null content type and a blank one (for example "  ", which trims to "") both fall
            // back to the windows-1252 form type. Any other value is used exactly as passed,
            // untrimmed and in its original case.
            if (requestContentType == null) {
                requestContentType2 = str;
            } else {
                requestContentType2 = requestContentType;
            }
            if (requestContentType2.trim().toLowerCase(Locale.getDefault()).equals("")) {
                str3 = str;
            } else {
                str3 = requestContentType2;
            }
            // A malformed URL throws before the try's catch can act, because only EOFException is
            // caught, so the caller receives it.
            URL url2 = new URL(url);
            connection = url2.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestProperty("CONTENT_LENGTH", "" + paramString.length());
            connection.setRequestProperty("Content-type", str3);
            // The connect timeout is 10 s. The read timeout is 180 s, so a slow server can keep
            // this call blocked for up to three minutes per read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(180000);

            OutputStream os = (connection.getOutputStream());
            // Only the exact default string selects windows-1252 for the body. Any caller-supplied
            // type, even a form type naming another charset, is written in the platform default
            // charset.
            OutputStreamWriter osw = str3.equals(str) ? new OutputStreamWriter(os, "windows-1252") : new OutputStreamWriter(os);
            osw.write(paramString);
            osw.flush();
            osw.close();

            // readLine drops line terminators, so a response of "a\nb" comes back as "ab". The
            // reader decodes with the platform default charset.
            InputStream is = connection.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String line;
            while ((line = br.readLine()) != null) {
                str2 += line;
            }
            br.close();

            return str2;
        } catch (java.io.EOFException ex) {
            JSONArray errCall = new JSONArray();
            JSONArray errMessage = new JSONArray();
            errCall.put("error");
            errMessage.put("Network connection has dropped during the sync. Please try again.");

            JSONObject errObject = new JSONObject();
            errObject.put("call", errCall);
            errObject.put("with", errMessage);

            return errObject.toString();

        } finally {
            // Only HTTP(S) connections have disconnect. Other URLConnection types are left as they
            // are.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * No body is sent and paramString is not read. A fresh HttpURLConnection defaults to GET, so
     * the request goes out as a GET carrying only these two headers.
     */
    public static String sendGetHttpRequest(String url, String paramString, String requestContentType, String userCredentials) throws Exception {
        //Create connection
        URL targetURL = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) targetURL.openConnection();
        try {
            connection.setRequestProperty("authorization", userCredentials);
            connection.setRequestProperty("content-type", requestContentType);

            // For an error status (400 or above), getInputStream throws IOException. The catch
            // below then prints it and the method returns "", so an empty string stands for both
            // an empty body and any failure.
            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());

            StringWriter writer = new StringWriter();
            IOUtils.copy(in, writer, "UTF-8");

            return writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            connection.disconnect();
        }
        return "";
    }

    /**
     * Enabling output makes HttpURLConnection send a POST. Only a 200 status yields the body; any
     * other status or a caught exception yields "".
     */
    public static String sendPostHttpRequest(String url, String paramString, String requestContentType, String userCredentials) throws Exception {
        URL targetURL = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) targetURL.openConnection();

        try {
            conn.setRequestProperty("Authorization", userCredentials);
            conn.setRequestProperty("Content-Type", requestContentType);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // A chunk length of 0 selects the default chunk size, so the body is streamed without
            // a Content-Length header being computed up front.
            conn.setChunkedStreamingMode(0);

            //for sending
            OutputStream out = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(out, "UTF-8"));
            writer.write(paramString);
            writer.flush();
            writer.close();

            out.close();

            //to get the data
            if (conn.getResponseCode() == 200) {
                //read
                BufferedInputStream in = new BufferedInputStream(conn.getInputStream());

                StringWriter writer1 = new StringWriter();
                IOUtils.copy(in, writer1, "UTF-8");

                return writer1.toString();

            } else {

                BufferedReader br = new BufferedReader(
                        new InputStreamReader((conn.getErrorStream())));
                String output;
                StringBuilder responseOutput = new StringBuilder();
                while ((output = br.readLine()) != null) {
                    responseOutput.append(output).append('\n');
                }

                return "";
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            conn.disconnect();
        }
        return "";
    }

    /**
     * Each constant's name() is passed unchanged to setRequestMethod, so the spelling must match
     * the HTTP method token exactly.
     */
    public enum REQUEST_METHOD_TYPES {
        GET, POST, HEAD, OPTIONS, PUT, DELETE, TRACE
    }

    /**
     * Returns the status code paired with the body, so callers can act on non-200 replies. Any
     * exception after the connection opens becomes code 9999 with the text "Caught exception". A
     * malformed URL still throws, since it fails before the try.
     */
    public static DbHttpResponse sendHttpRequest(REQUEST_METHOD_TYPES method, String url, String paramString, String requestContentType, String userCredentials) throws Exception {
        URL targetURL = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) targetURL.openConnection();

        try {
            conn.setRequestProperty("Authorization", userCredentials);
            conn.setRequestProperty("Content-Type", requestContentType);

            conn.setRequestMethod(method.name());

            // GET, HEAD and TRACE send no body and ignore paramString. Enabling output here would
            // turn the GET into a POST and makes HEAD and TRACE fail.
            if (! (method == REQUEST_METHOD_TYPES.GET || method == REQUEST_METHOD_TYPES.HEAD || method == REQUEST_METHOD_TYPES.TRACE)) {
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setChunkedStreamingMode(0);

                //for sending
                OutputStream out = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(out, "UTF-8"));
                writer.write(paramString);
                writer.flush();
                writer.close();

                out.close();
            }

            //to get the data
            int returnCode = conn.getResponseCode();
            // A 200 body is copied byte-for-byte as UTF-8 with its line breaks kept. Other bodies
            // are rebuilt line by line with '\n' after each line.
            if (returnCode == 200) {
                //read
                BufferedInputStream in = new BufferedInputStream(conn.getInputStream());

                StringWriter writer1 = new StringWriter();
                IOUtils.copy(in, writer1, "UTF-8");

                return new DbHttpResponse(returnCode,writer1.toString());

            } else {

                // Codes below 400, for example 201 or 204, carry their body on the normal input
                // stream. Codes of 400 or above use getErrorStream, which may be null when the
                // server sent no body; that case gives an empty body with the code.
                InputStream body = returnCode < 400 ? conn.getInputStream() : conn.getErrorStream();
                if (body == null) {
                    return new DbHttpResponse(returnCode, "");
                }
                BufferedReader br = new BufferedReader(
                        new InputStreamReader((body)));
                String output;
                StringBuilder responseOutput = new StringBuilder();
                while ((output = br.readLine()) != null) {
                    responseOutput.append(output).append('\n');
                }

                return new DbHttpResponse(returnCode, responseOutput.toString());
            }


        } catch (Exception e) {
            e.printStackTrace();
            return new DbHttpResponse(9999, "Caught exception");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Returns only the status code. A caught exception after the connection opens gives 999, so
     * callers must treat 999 as "no HTTP status available".
     */
    public static int sendPostHttpRequestWithResponseCodeAsOutput(String url, String paramString, String requestContentType, String userCredentials) throws Exception {
        URL targetURL = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) targetURL.openConnection();
        try {
            conn.setRequestProperty("Authorization", userCredentials);
            conn.setRequestProperty("Content-Type", requestContentType);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setChunkedStreamingMode(0);

            //for sending
            OutputStream out = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(out, "UTF-8"));
            writer.write(paramString);
            writer.flush();
            writer.close();

            out.close();
            // The logging call is the first to ask for the response code, so it is the point where
            // the request is actually sent and the reply awaited.
            Log.d("Doe Testing", "Reaching here [post error code]: " + conn.getResponseCode());
            //to get the data
            if (conn.getResponseCode() == 200) {
                //read
                BufferedInputStream in = new BufferedInputStream(conn.getInputStream());

                StringWriter writer1 = new StringWriter();
                IOUtils.copy(in, writer1, "UTF-8");

                return conn.getResponseCode();

            } else {

                // With no error body, the status code is returned directly without reading
                // anything.
                InputStream errStream = conn.getErrorStream();
                if (errStream == null) {
                    return conn.getResponseCode();
                }
                BufferedReader br = new BufferedReader(
                        new InputStreamReader((errStream)));
                String output;
                StringBuilder responseOutput = new StringBuilder();
                while ((output = br.readLine()) != null) {
                    responseOutput.append(output).append('\n');
                }
                Log.d("Doe Testing", "Reaching here [non-200 code] response:"+responseOutput);
                return conn.getResponseCode();
            }


        } catch (Exception e) {
            Log.d("Doe Testing", "Reaching here [post error code]: " + e);
            e.printStackTrace();
        } finally {
            conn.disconnect();
        }

        //return error code
        return 999;
    }

    /**
     * Decodes the whole stream as UTF-8 in 1024-char chunks and keeps line breaks, unlike the
     * readLine loops above. A null stream gives "".
     */
    public static String convertStreamToString(InputStream is) throws IOException {

        if (is != null) {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"), 1024);
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                // The stream is closed even when decoding throws, so the caller does not own it
                // after this call.
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }
	
	/**
	 * Same request as the first overload, but the caller sets the read timeout in milliseconds
	 * while the connect timeout stays at 10 s. There is no EOFException handler, so a dropped
	 * stream propagates as an exception instead of the JSON error object.
	 */
	public static String sendHttpRequest(String url, String paramString, String requestContentType,int timeout) throws Exception {
		URLConnection connection = null;
		String requestContentType2;
		String str = "application/x-www-form-urlencoded;charset=windows-1252";
		String str2 = "";
		String str3;
			if(requestContentType==null)
				requestContentType2 = str;
			else
				requestContentType2 = requestContentType;
			if(requestContentType2.trim().toLowerCase(Locale.getDefault()).equals(""))
				str3 = str;
			else
				str3 = requestContentType2;
			URL url2 = new URL(url);
			connection = url2.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			connection.setRequestProperty("CONTENT_LENGTH", ""+paramString.length());
			connection.setRequestProperty("Content-type", str3);
			connection.setConnectTimeout(10000);
            connection.setReadTimeout(timeout);

            OutputStream os = (connection.getOutputStream());
            OutputStreamWriter osw = str3.equals(str) ? new OutputStreamWriter(os, "windows-1252") : new OutputStreamWriter(os);
            osw.write(paramString);
            osw.flush();
            osw.close();

			// The finally here covers only the response-reading phase, so disconnect runs once the
			// body has been read or reading has failed.
			try {
				InputStream is = connection.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);

				String line;
				while ((line= br.readLine()) != null) {
					str2 += line;
				}
				br.close();

				return str2;
			} finally {
				if (connection instanceof HttpURLConnection) {
					((HttpURLConnection) connection).disconnect();
				}
			}
	}
}
