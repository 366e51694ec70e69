/*
 * Sends HTTP requests and hands back the reply text or bytes. Post (both overloads) and
 * postRequest write a UTF-8 body over HttpURLConnection and, on status 200, drain the reply with
 * getResponse before passing it to XmlParser.XmlDecode. Both Post overloads first peek at two
 * bytes and use getShort to spot the gzip magic number. PostHttpClient and fetch go through the
 * Apache DefaultHttpClient instead, and getHtml and getHtmlBytes do form posts or plain GETs into
 * a byte array. Download streams a body in slices to a ResponseHandler and checks its callStop
 * flag between reads. No request method reads or writes instance fields.
 */
package com.torveto.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

public class PostData {

	public static final String CHARSET = "UTF-8";
	/**
	 * Milliseconds, as HttpURLConnection and HttpConnectionParams take them: 25 s to connect and
	 * 40 s to wait on a read.
	 */
	public static final int CONNECTION_TIMEOUT = 25000;
	public static final int SO_TIMEOUT = 40000;
	private static String TAG ="postdata";
	
    private String serverAddress = "";
    /**
     * Chunk size for getResponse; each read copies at most 8192 bytes into the growing output.
     */
    final private int BUFFER = 8192;
    
	public PostData(){
		super();
	}
	
	/**
	 * Constructor of PostData with the server url as parameter
	 * @param serverAddr
	 */
	public PostData(String serverAddr){
		super();
		serverAddress = serverAddr;
	}

	/**
	 * Reports through the listener instead of returning. onReceive gets the decoded text on 200.
	 * onError gets either a ServerException naming the code for any other status, or the thrown
	 * exception. All of this runs on the calling thread.
	 */
	public void  Post (String jsonStr,String requesturl , ResponseHandler listener){
		
		String uriAPI = requesturl;
		HttpPost httpRequest = new HttpPost(uriAPI);	

	
		URL url = null;
		HttpURLConnection conn = null;
		DataOutputStream outStream = null;

		
		try{
			

		    Utility.WriteLog(TAG, "request json:" + jsonStr);
		        		
			//UTF-8
			// Content-Length must count bytes, not chars. For example, "é" is 1 char but 2 UTF-8
			// bytes.
			byte[] body = jsonStr.getBytes(CHARSET);
	
			url = new URL(uriAPI);
			// post data
			Utility.WriteLog(TAG, " ResponseHandler request url :"+uriAPI);
		    conn = (HttpURLConnection) url.openConnection();
		    conn.setConnectTimeout(CONNECTION_TIMEOUT);
		    conn.setDoOutput(true);
		    conn.setUseCaches(false);
		    conn.setRequestMethod("POST");
		    // set request headers		        		        		        
		    conn.setRequestProperty("Charset", CHARSET);
		    conn.setRequestProperty("Content-Length", String.valueOf(body.length));
		    // Asking for gzip means the reply may come compressed, which is why its first bytes
		    // are checked below before reading.
		    conn.setRequestProperty("Accept-Encoding", "gzip");
		    conn.setReadTimeout(SO_TIMEOUT);
		    conn.setRequestProperty("Content-Type","text/json; charset=UTF-8");	

		  
		    		        
		    outStream = new DataOutputStream(conn.getOutputStream());
		    		        
		    outStream.write(body);
 		    
		    // getResponseCode completes the request and reads the status line, so the body has to
		    // be written before this call.
		    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

            	InputStream is = conn.getInputStream();
            	
                BufferedInputStream bis = new BufferedInputStream(is);
                // The mark lets the two header bytes be read and then pushed back, so the gzip
                // decoder or getResponse still starts at the first byte.
                bis.mark(2);
                // read gzip Header
                byte[] header = new byte[2];
                // result is -1 on an empty body. With only one byte read, header[1] stays 0, so
                // the value cannot match the gzip magic.
                int result = bis.read(header);
                // reset buffered stream
                bis.reset();
                // read data from BufferedInputStream
                // contains gzip Header ?
                int headerData = getShort(header);
                // is it gzip data?
                if (result != -1 && headerData == 0x1f8b) {
                	Utility.WriteLog(TAG, " use GZIPInputStream  ");
                    // sure its a gzip stream
                    is = new GZIPInputStream(bis);
                } else {
                	Utility.WriteLog(TAG, " not use GZIPInputStream");
                	is= bis;
                }
                
                // getResponse reads to end of stream and decodes with the platform default charset
                // before XmlDecode sees the text.
                String responseString = getResponse(is);
                responseString = XmlParser.XmlDecode(responseString);
                
                Utility.WriteLog(TAG, " ResponseHandler response data:" + responseString);
                                
                is.close();
                
                // Called after the stream is closed. If onReceive throws, the catch below also
                // calls onError for the same request.
                listener.onReceive(this, responseString);
            }
            else{
            	Utility.WriteLog(TAG, "ResponseHandler url error" + conn.getResponseCode());
            	listener.onError(this, new ServerException("Server error code:"+ conn.getResponseCode()));            	
            }                                  
        } 
        catch(Exception e){			            		
        	// The fallback message only feeds the log; the listener still receives the exception
        	// object itself.
        	String errormsg = e.getMessage();
        	if (errormsg == null) errormsg="ResponseHandler post data return error";
        	Utility.WriteLog(TAG, "ResponseHandler Post_error"+errormsg);	            		
        	
        	listener.onError(this, e);
        } 
        finally{ 
	        // close data
	        
	        httpRequest.abort();
	            

	        if(outStream != null){
	        	try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }

	        // close connection
	        if(conn != null){
		        // Reached on every path, success or failure, after the output stream has been
		        // closed.
		        conn.disconnect();
	        }           	       

		}

	}
	/**
	 * Posts postString as a form body and returns the decoded reply. Failures come back as text
	 * too: a non-200 status leaves the initial "error", and an exception returns its message or a
	 * fixed fallback.
	 */
	public String  postRequest (String postString,String requestUrl){

		String uriAPI = requestUrl;
		HttpPost httpRequest = new HttpPost(uriAPI);	


		URL url = null;
		HttpURLConnection conn = null;
		DataOutputStream outStream = null;

		String responseString ="error"; //errormsg

		
		try{

			
			//UTF-8
			byte[] body = postString.getBytes(CHARSET);

			url = new URL(uriAPI);
			// post data
			
		    conn = (HttpURLConnection) url.openConnection();
		    conn.setConnectTimeout(CONNECTION_TIMEOUT);
		    conn.setReadTimeout(SO_TIMEOUT);
		    conn.setDoOutput(true);
		    conn.setUseCaches(false);
		    conn.setRequestMethod("POST");
		    // set request headers		        		        		        
		    conn.setRequestProperty("Charset", CHARSET);
		    conn.setRequestProperty("Content-Length", String.valueOf(body.length));	
		    // No gzip is requested here, so the reply is read as it arrives, without the header
		    // check the Post methods do.
		    conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

		    // write the body
		    outStream = new DataOutputStream(conn.getOutputStream());
		    outStream.write(body);
		                                                              
		    // Unlike the listener form of Post, a non-200 status is only logged, and the caller
		    // still gets "error".
		    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	            		
		        	InputStream is = conn.getInputStream();
		            responseString= getResponse(is);
		            responseString = XmlParser.XmlDecode(responseString);
		            
		            Utility.WriteLog(TAG, "response data:" + responseString);
		            
		            is.close();
		    }
		    else
		    	Utility.WriteLog(TAG, "url error" + conn.getResponseCode()); 
                                  
	   }	                                
	    catch(Exception e){			            		
	        	String errormsg = e.getMessage();
	        	if (errormsg == null) errormsg=" post data return error";
		    	 Utility.WriteLog(TAG, "Post_error"+errormsg);	            		
		    	 responseString = errormsg;
	        }
	    finally{         				        
		        httpRequest.abort();

		        if(outStream != null){
		        	try {
						outStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
		        }

		        // close connection
		        if(conn != null){
			        conn.disconnect();
		        }           	        
	        }
		        
	        return responseString;
	    }
	// convert byte array to int	  
	private int getShort(byte[] data) {
		// Joins two bytes big-endian, masking the low byte against sign extension. For 0x1f 0x8b,
		// 0x1f<<8 is 0x1f00 and 0x8b&0xff is 0x8b, giving 0x1f8b. A first byte of 0x80 or above
		// gives a negative value, which can never equal 0x1f8b.
		return (data[0]<<8)|(data[1]&0xff);
	}
	
	/**
	 * Sends the same request as the listener form of Post, including the gzip check, but returns
	 * the decoded text, "error" for a non-200 status, or the exception message.
	 */
	public String  Post (String jsonStr,String requesturl ){
		
		String uriAPI = requesturl;
		HttpPost httpRequest = new HttpPost(uriAPI);	


		URL url = null;
		HttpURLConnection conn = null;
		DataOutputStream outStream = null;
		
		String responseString ="error"; //errormsg
		
		try{
			


			//UTF-8
			byte[] body = jsonStr.getBytes(CHARSET);
	
			url = new URL(uriAPI);
			// post data
			Utility.WriteLog(TAG, "request url :"+uriAPI);
			Utility.WriteLog(TAG, "request json string  :"+jsonStr);
		    conn = (HttpURLConnection) url.openConnection();
		    conn.setConnectTimeout(CONNECTION_TIMEOUT);
		    conn.setReadTimeout(SO_TIMEOUT);
		    conn.setDoOutput(true);
		    conn.setUseCaches(false);
		    conn.setRequestMethod("POST");
		    // set request headers		        		        		        
		    conn.setRequestProperty("Charset", CHARSET);
		    conn.setRequestProperty("Content-Length", String.valueOf(body.length));	
		    conn.setRequestProperty("Content-Type","text/json; charset=UTF-8");			    
		    conn.setRequestProperty("Accept-Encoding","gzip");

		    // write the body
		    outStream = new DataOutputStream(conn.getOutputStream());
		    outStream.write(body);
		                                                              
		    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            	InputStream is = conn.getInputStream();   	
            	
                BufferedInputStream bis = new BufferedInputStream(is);
                bis.mark(2);
                // read gzip Header
                byte[] header = new byte[2];
                int result = bis.read(header);
                // reset buffered stream
                bis.reset();
                // read data from BufferedInputStream
                // contains gzip Header ?
                int headerData = getShort(header);
                // is it gzip data?
                if (result != -1 && headerData == 0x1f8b) {
                	Utility.WriteLog(TAG, " use GZIPInputStream  ");
                    // sure its a gzip stream
                    is = new GZIPInputStream(bis);
                } else {
                	Utility.WriteLog(TAG, " not use GZIPInputStream");
                	is= bis;
                }
                
                responseString = XmlParser.XmlDecode(getResponse(is));
                
                Utility.WriteLog(TAG, "response data:" + responseString);
                


	            is.close();
		    }
		    else
		    	Utility.WriteLog(TAG, "url error" + conn.getResponseCode());
                                  
	    } 
	    catch(Exception e){			            		
	           	String errormsg = e.getMessage();
	           	if (errormsg == null) errormsg=" post data return error";
		   		 Utility.WriteLog(TAG, "Post_error"+errormsg);	            		
		   		 responseString = errormsg;
	    } 
	    finally{         				        
		       	// close data
		        httpRequest.abort();

	            if(outStream != null){
		        	try {
						outStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
		        }
	            // close connection
		        if(conn != null){
			        conn.disconnect();
		        }           	        
		   }
		        
	   return responseString;
	}
	
	/**
	 * Posts requestString as JSON through a new DefaultHttpClient with the same timeouts. Returns
	 * the body on 200, or an empty string on any other status or any exception; errors are only
	 * logged.
	 */
	public static String PostHttpClient(final String url,final String requestString){
		 String uriAPI = url;
		 HttpPost httpRequest = new HttpPost(uriAPI);	
		 
		 String strResult= "";
		 try
		 {

	        httpRequest.addHeader("Content-Type","application/json");
	        httpRequest.addHeader("User-Agent", "imgfornote");
		    
		    // StringEntity turns the string into UTF-8 bytes for the request body.
		    httpRequest.setEntity(new StringEntity(requestString, CHARSET));
		    
		    HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
		    
		    //得到HttpClient对象
		    DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);    
		    //取得HttpResponse
		    HttpResponse httpResponse = httpClient.execute(httpRequest);     
		    //200代表执行成功
		  
	       if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
	       {
	    	   strResult = EntityUtils.toString(httpResponse.getEntity());	
	    	   Utility.WriteLog(TAG, "result:"+strResult);
	       }
	       else
	       {
	    	   Utility.WriteLog("Error Response", httpResponse.getStatusLine().toString());
	       }
	   
	 }
	 catch(ClientProtocolException e)
	 {
		 Utility.WriteLog(TAG, e.getMessage());
		 e.printStackTrace();
	  } 
	  catch(UnsupportedEncodingException e)
	  { 
		
		  Utility.WriteLog(TAG, e.getMessage());
		  e.printStackTrace();
	   } 
	   catch(IOException e) 
	   {
		   Utility.WriteLog(TAG, e.getMessage());
	       e.printStackTrace();
	   }
	   catch (Exception e) {
		
		   Utility.WriteLog(TAG, e.getMessage());
		   e.printStackTrace();
		
		}
	   
	    return strResult;
		
	}
	
		
	/**
	 * download data
	 * @param context
	 * @param url
	 * @param listener
	 */
	public void Download(final Context context, final String url, final ResponseHandler listener)
	{
		
		Utility.WriteLog("xxx" + ":" + url);
		
		InputStream is = null;
		
		try
		{
			URL uri = new URL(url);
			URLConnection cn = uri.openConnection();
			cn.setConnectTimeout(10 * 1000);
			cn.connect();
		
		    is = cn.getInputStream(); 	
		    // getContentLength is -1 when the server sends no length. completedSize >= -1 then
		    // always holds, so onReceive still fires at end of stream and passes "-1".
		    int totalSize = cn.getContentLength();
		    
		    int index = 0;
			int completedSize = 0;
			
	        byte[] buffer = new byte[2048];	        
	        while (true)
	        {
	        	// callStop is checked only after a read returns, so the bytes from that last read
	        	// are dropped and never reach onArriveSlice.
	        	int len = is.read(buffer);
		    	
		    	if (len < 0){		    		
		    		break;
		    	}	    	
		    	else if(listener.callStop){		    		
		    		// Returning here skips onReceive. onStop gets the context, and its default
		    		// body clears callStop so the same handler can run another download.
		    		is.close();
		    		listener.onStop(context);
		    		return;
		    	}else if(len == 0)
		    	{
		    		continue;
		    	}
		    	
		    	
		    	completedSize += len;
		    	index++;
		        
		        // buffer is reused for every read, so only its first len bytes hold this slice,
		        // and only until the next read. index counts slices from 1, and completedSize is
		        // the running byte total.
		        listener.onArriveSlice(this, totalSize, index, completedSize, buffer, len);	
	        }
	        
	        // If the stream ends before totalSize bytes arrive, the listener gets neither
	        // onReceive nor onError.
	        if (completedSize >= totalSize)
	        {
	        	listener.onReceive(context, String.valueOf(totalSize));
	        }
	        
			

		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
			// Runtime exceptions, including ones thrown by the listener, are not caught here. They
			// reach the caller after finally closes the stream.
			listener.onError(context, e);			
		} catch (IOException e) {
			e.printStackTrace();
			listener.onError(context, e);			
		}finally
		{
			if (is != null)
			{
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sends a GET through a fresh DefaultHttpClient and returns the entity's content stream
	 * without checking the status. The caller reads and closes the stream, and errors propagate as
	 * exceptions.
	 */
	public static InputStream fetch(String urlString) throws MalformedURLException, IOException {
	    DefaultHttpClient httpClient = new DefaultHttpClient();
	    HttpGet request = new HttpGet(urlString);    
	    HttpResponse response = httpClient.execute(request);
	    return response.getEntity().getContent();
	}
	
	/**
	 * Decodes the bytes from getHtmlBytes with encoding. Returns null if no bytes came back or the
	 * encoding name is unsupported.
	 */
	public static String getHtml(final String strUrl, final String strPost, final boolean isPost, String encoding) {
		  String ret = null;
		  
		  try 
		  {
			  byte[] data = getHtmlBytes(strUrl, strPost, isPost, encoding);
			  if (data!=null)
			  {
				  ret = new String(data, encoding);
			  }
		  } catch (UnsupportedEncodingException e) {}
		  
		  return ret;
	}
	
	/**
	 * Fetches strUrl with redirects followed and returns the whole body, or null if any step
	 * throws. With isPost false this is a plain GET. With isPost true, strPost is sent as a form,
	 * percent-encoded with the same encoding.
	 */
	public static byte[] getHtmlBytes(final String strUrl, final String strPost, final boolean isPost, String encoding){
		  final String CONTENT_TYPE = "application/x-www-form-urlencoded";
		  final String ACCEPT = "*/*";
		  final String USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1) Gecko/20090624 Firefox/3.5";
		  
		  final int BUFFER_LENGTH = 1024;
		  
		  byte[] ret = null;
		  
		  HttpURLConnection httpCon = null;
		  InputStream is = null;
		  
		  try {
		   final URL url = new URL(strUrl);
		   
		   httpCon = (HttpURLConnection)url.openConnection();
		   httpCon.setReadTimeout(SO_TIMEOUT);
		   httpCon.setConnectTimeout(CONNECTION_TIMEOUT);
		   httpCon.setUseCaches(false);
		   httpCon.setInstanceFollowRedirects(true);
		  
		   httpCon.setRequestProperty("Content-Type", CONTENT_TYPE);
		   httpCon.setRequestProperty("Accept", ACCEPT);
		   httpCon.setRequestProperty("User-Agent", USER_AGENT);
		   
		   if (isPost)
		   {
			    httpCon.setDoOutput(true);
			    httpCon.setRequestMethod("POST");
			      
			    httpCon.connect();
		  
			    OutputStream os = null;
			    try
			    {
			    	os = httpCon.getOutputStream();
			    	// URLEncoder output is ASCII only, so the default charset in getBytes() cannot
			    	// change the bytes. The form's '=' and '&' separators are put back unescaped.
			    	os.write(URLEncoder.encode(strPost, encoding).replace("%3D", "=").replace("%26", "&").getBytes());
			    	
			    	os.flush();
			    } finally {
			    	if (os!=null) os.close();
			    }
		   }
		   
		   is = httpCon.getInputStream();
		  
		   byte[] buffer = new byte[BUFFER_LENGTH];
		   // ByteArrayBuffer starts at 2048 bytes and grows as reads of up to 1024 bytes are
		   // appended.
		   ByteArrayBuffer baBuffer = new ByteArrayBuffer(2048);
		  
		   while (true)
		   {
			    int rNum = is.read(buffer);
			    if (rNum==-1)
			    {
			    	break;
			    }
			    else
			    {
			    	baBuffer.append(buffer, 0, rNum);
			    }
		   }
		  
		   ret = baBuffer.toByteArray();
		  } catch (Exception e)
		  {
		   e.printStackTrace();
		  }
		  finally
		  {
			  if (is!=null)
			  {
				  try
				  {
					  is.close();
				  }catch (IOException e)
				  {
					  e.printStackTrace();
				  }
			  }
			  if (httpCon!=null)
			  {
				  httpCon.disconnect();
			  }
		  }
		  return ret;
		}	
	
		 /**
		  * Blocks until end of stream or the read timeout; an empty body gives an empty string.
		  */
		 private String getResponse(InputStream inStream) throws IOException {
			 final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			    final byte[] buffer = new byte[BUFFER];
			    // We read the full array in bytes.
			    while (true) {
			        final int len = inStream.read(buffer);
			        if (len == -1) {
			            break;
			        }
			        outputStream.write(buffer, 0, len);
			    }
			    final byte[] data = outputStream.toByteArray();
			    // Without a charset argument, the bytes are decoded with the platform default
			    // rather than CHARSET.
			    final String response = new String(data);
			    return response;

		}
	
	
	  
}
