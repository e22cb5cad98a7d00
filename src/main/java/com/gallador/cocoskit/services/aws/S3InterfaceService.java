/*
 * Wraps the AWS SDK's Amazon S3 client so native code can read, write and stat S3 objects without
 * blocking, with each request tagged by a caller-chosen id. Credentials are registered per bucket,
 * each building its own client that shares the stored clock offset. Each public request method
 * builds an SDK request and starts an AsyncTask on the thread pool from the UI thread. The task's
 * background step calls S3, then onPostExecute turns the outcome into an error code and hands it,
 * with the id, to a native report method on the GL thread.
 */
package com.gallador.cocoskit.services.aws;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.gallador.ogk.Service;
import com.gallador.ogk.ThreadHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("NewApi")
public class S3InterfaceService extends Service{
	
	final String LOG_TAG = "S3InterfaceService";
	
	/**
	 * Set by the constructor, so getInstance returns the most recently constructed service, or
	 * null before any is built.
	 */
	static S3InterfaceService instance = null;
	/**
	 * One client per bucket name; registering credentials again for a bucket replaces its client.
	 * Hashtable is synchronized, since the worker threads read it while other threads may register
	 * credentials.
	 */
	Hashtable<String, AmazonS3Client> mapBucketToClients = new Hashtable<String, AmazonS3Client>();
	/**
	 * Seconds passed to setTimeOffset on every client, so request signing can allow for a device
	 * clock that differs from server time.
	 */
	int clientDriftFromRealTime;
	
	/**
	 * These codes are sent unchanged to the native report methods as errorCode.
	 */
	static final int ERROR_NONE = 0;
	static final int ERROR_UNKNOWN = 1;
	static final int ERROR_NOCREDENTIALS = 2;
	static final int ERROR_INVALIDCREDENTIALS = 3;
	static final int ERROR_FILENOTFOUND = 4;
	static final int ERROR_FILENOTMODIFIED = 5;
	
	public S3InterfaceService(){
		instance = this;
	}
	
	public static S3InterfaceService getInstance(){
		return instance;
	}
	
	/**
	 * Mutable result of GetObjectTask. The defaults mean success with an empty array rather than
	 * null data, so the native report always receives an array.
	 */
	class S3GetResult{
		public int errorCode;
		public byte[] data;
		public String contentType;
		public long modified;
		public String etag;
		S3GetResult(){
			errorCode = ERROR_NONE;
			data = new byte[0];
			contentType = null;
			modified = 0;
			etag = null;
		}
	}
	
	/**
	 * Decrypts with AES in CBC mode using PKCS7 padding. AES accepts only 16, 24 or 32 key bytes;
	 * any other length, a wrong IV size or bad padding ends in one of the catches, and the method
	 * then returns null instead of throwing.
	 */
	byte[] AES_CBC_256B(byte[] bytesToDecrypt, byte[] keyBytes, byte[] iv) {

		byte[] result = null;
		AlgorithmParameterSpec algorithmParameterSpec = new IvParameterSpec(iv);
		SecretKeySpec newKey = new SecretKeySpec(keyBytes, "AES"); 
		
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, newKey, algorithmParameterSpec);     
			result = cipher.doFinal(bytesToDecrypt);
		} catch (NoSuchAlgorithmException e) {
			Log.e(LOG_TAG, "decrypt, NoSuchAlgorithmException" + e.toString());
		} catch (NoSuchPaddingException e) {
			Log.e(LOG_TAG, "decrypt, NoSuchPaddingException" + e.toString());
		} catch (InvalidKeyException e) {
			Log.e(LOG_TAG, "decrypt, InvalidKeyException" + e.toString());
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace(); 
		}
		return result;
	}

	/**
	 * The encrypted secret arrives as Base64 and the access key must be at least 16 bytes long, or
	 * the IV copy loop throws ArrayIndexOutOfBoundsException. The decryption key's bytes come from
	 * String.getBytes with the default charset, so for AES-256 they must encode to exactly 32
	 * bytes.
	 */
	public void setCredentialsForOPUser(String bucketName, String accessKey, String encSecretKeyB64, String sessionToken, String decryptionKey){
		//Convert string to bytes
		byte[] encSecretKey = Base64.decode(encSecretKeyB64,Base64.DEFAULT);
		byte[] accessKeyBytes = accessKey.getBytes();
		byte[] iv = new byte[16];
		//Use first 16 bytes of access key to create the initialisation vector
		for(int b=0; b<16; ++b)
			iv[b]=accessKeyBytes[b];
		//Decrypt secret access key
		byte[] decryptedSecretKey = AES_CBC_256B(encSecretKey,decryptionKey.getBytes(), iv);
		// Decoded with the default charset, and then stored as a session credential together with
		// the token.
		String secretAccessKey = new String(decryptedSecretKey);
		
		//Set extracted credentials
		setUserCredentialsForBucket(bucketName, accessKey, secretAccessKey, sessionToken);
	}

	/**
	 * Long-term key pair without a session token, for buckets that need no per-user session.
	 */
	public void setPublicCredentialsForBucket(String bucketName, String accessKey, String secretAccessKey){
		AWSCredentials credentials = new BasicAWSCredentials(accessKey, secretAccessKey);
		setCredentialsForBucket(bucketName, credentials);
	}
	
	public void setUserCredentialsForBucket(String bucketName, String accessKey, String secretAccessKey, String sessionToken){
		AWSCredentials credentials = new BasicSessionCredentials(accessKey, secretAccessKey, sessionToken);
		setCredentialsForBucket(bucketName, credentials);
	}
	
	AmazonS3Client getClientForBucket(String bucket){
		return mapBucketToClients.get(bucket);
	}

	/**
	 * Builds a fresh client and applies the current drift before storing it, so clients created
	 * after setClientDriftFromRealTime still get the offset.
	 */
	void setCredentialsForBucket(String bucket, AWSCredentials credentials){

		AmazonS3Client s3Client = new AmazonS3Client(credentials);
		//Set current drift
		s3Client.setTimeOffset(clientDriftFromRealTime);
		mapBucketToClients.put(bucket, s3Client);
		
	}

	/**
	 * Updates the stored drift and then every registered client, so clients made earlier and later
	 * agree.
	 */
	void setClientDriftFromRealTime(int seconds){
		clientDriftFromRealTime = seconds;
		//update drift in existing clients
		for(AmazonS3Client client: mapBucketToClients.values()){
			client.setTimeOffset(clientDriftFromRealTime);
		}
		Log.d(LOG_TAG, String.format("Adjusting time drift to %d", seconds));
	}
	
	/**
	 * Both 403 and 404 map to ERROR_FILENOTFOUND, so a denied read looks like a missing object;
	 * every other status, for example 500, becomes ERROR_UNKNOWN (1).
	 */
	static int convertAmazonErrorCodeToResultCode(int errorCode){
		int result = ERROR_UNKNOWN;
		switch(errorCode){
		case 404:
		case 403:
			result = ERROR_FILENOTFOUND;
			break;
		}
		return result;
	}
	
	/**
	 * Runs a HEAD-style metadata request in the background and reports the outcome by request id.
	 */
	class GetObjectMetadataTask extends AsyncTask<GetObjectMetadataRequest, Void, ObjectMetadata>{
		
		int requestId;
		
        public GetObjectMetadataTask(int id){
			requestId = id;
        }
		
		@Override
        protected ObjectMetadata doInBackground(GetObjectMetadataRequest... param) { 
			// Null stands for every failure here: a missing client, an SDK error or any other
			// exception.
			ObjectMetadata result = null;
			try{				
				GetObjectMetadataRequest r = param[0];
				AmazonS3Client s3Client = getClientForBucket(r.getBucketName());
				if(s3Client == null){
					// no credentials for this bucket, result stays null
				}
				else{
					result = s3Client.getObjectMetadata(r);
				}
			}
			catch (Exception e){
				Log.e(LOG_TAG, "GetObjectMetadataTask", e);
			}
            return result; 
        }

		@Override
        protected void onPostExecute(final ObjectMetadata result) { 
			
			// Because all failures arrive as null, a bucket without credentials is also reported
			// as ERROR_FILENOTFOUND.
			int errorCode = result!=null ? ERROR_NONE : ERROR_FILENOTFOUND;
			// Milliseconds become whole seconds by integer division, for example 5,999 ms becomes
			// 5.
			long modified = result!=null ? result.getLastModified().getTime()/1000 : 0;
			String etag = result!=null ? result.getETag() : "";
			long sizeBytes = result!=null ? result.getContentLength() : 0;
			
			// Native reports always run on the GL thread.
			ThreadHelper.callOnGLThread(new Runnable() {
				@Override
				public void run() {
			        reportGetObjectMetadataResult(requestId, errorCode, modified, etag, sizeBytes);
				}
			});
			
        }
		
	}
	
	/**
	 * Downloads an object fully into memory, optionally with a non-matching etag condition.
	 */
	class GetObjectTask extends AsyncTask<GetObjectRequest, Void, S3GetResult>{
		
		int requestId;
		
        public GetObjectTask(int id){
			requestId = id;
        }
        
        /**
         * Reads in 8192-byte chunks until -1, then closes the stream. If reading fails, the
         * failure is thrown as an AmazonClientException, so the object is reported as an error.
         */
        public byte[] readAllBytes(InputStream inputStream) {
        	ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        	try{
	            int bufferSize = 8192;
	            byte[] buffer = new byte[bufferSize];
	            int len = 0;
	            while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
	            	byteBuffer.write(buffer, 0, len);
	            }
	            byteBuffer.flush();
            }
        	catch (Exception e){
				Log.e(LOG_TAG, "readAllBytes", e);
				throw new AmazonClientException("Unable to read the object's content", e);
			}
        	finally{
        		try{
        			// Closing in finally releases the HTTP stream whether reading finished or
        			// threw; a failed close is only logged.
        			inputStream.close();
        		}
        		catch (Exception e){
        			Log.e(LOG_TAG, "readAllBytes close", e);
        		}
        	}
            return byteBuffer.toByteArray();
        }
		
		@Override
        protected S3GetResult doInBackground(GetObjectRequest... param) { 
			// Starts as ERROR_NONE with empty data; every path below either fills it or sets an
			// error code.
			S3GetResult result = new S3GetResult();
			try{				
				GetObjectRequest r = param[0];
				AmazonS3Client s3Client = getClientForBucket(r.getBucketName());
				if(s3Client == null){
					result.errorCode = ERROR_NOCREDENTIALS;
				}
				else{
					S3Object s3obj = s3Client.getObject(r);
					// The SDK gives no object when the server answers that it matches a
					// non-matching etag constraint (304 Not Modified).
					if(s3obj == null){
						result.errorCode = ERROR_FILENOTMODIFIED;
						return result;
					}
					result.data = readAllBytes(s3obj.getObjectContent());
					result.contentType = s3obj.getObjectMetadata().getContentType();
					result.modified = s3obj.getObjectMetadata().getLastModified().getTime()/1000;
					result.etag = s3obj.getObjectMetadata().getETag();
					
					//non matching etag stored in request constraint
					if( r.getNonmatchingETagConstraints().contains(result.etag) ){
						result.errorCode = ERROR_FILENOTMODIFIED;
						Log.e(LOG_TAG, String.format("GetObject %s file matches etag", r.getKey()));
					}
				}
			}
			catch(AmazonS3Exception e){
				result.errorCode = convertAmazonErrorCodeToResultCode(e.getStatusCode());
				if(result.errorCode == ERROR_UNKNOWN)
					Log.e(LOG_TAG, "GetObjectTask", e);
			}
			catch(AmazonClientException e){
				// Also catches the exception rethrown by readAllBytes when the stream breaks.
				result.errorCode = ERROR_UNKNOWN;
				Log.e(LOG_TAG, "GetObjectTask", e);
			}
            return result; 
        }

		@Override
        protected void onPostExecute(final S3GetResult result) { 
			// On UI thread - enter your code to modify the UI here.
			// result is the return value from doInBackground().
			
			ThreadHelper.callOnGLThread(new Runnable() {
				@Override
				public void run() {
			        reportGetObjectResult(requestId, result.errorCode, result.data, result.contentType, result.modified, result.etag);
				}
			});
			
        }
		
	}
	
	
	
	/**
	 * The request and task are built on the calling thread, while the AsyncTask is started from
	 * the UI thread and then runs on the shared thread pool, so several requests can be in flight
	 * at once.
	 */
	public void getObjectMetadata(final int requestId, String bucketName, String objectKey){
		// create all variables	
		final GetObjectMetadataRequest request = new GetObjectMetadataRequest(bucketName, objectKey);
		final GetObjectMetadataTask task = new GetObjectMetadataTask(requestId);
		
		//call AWS SDK on UI thread
		ThreadHelper.callOnUIThread(new Runnable() {
			public void run() {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
			}
		});
	}
	
	/**
	 * The constraint string must not be null; an empty string means no condition, otherwise it is
	 * used as the only etag in the list.
	 */
	public void getObject(final int requestId, String bucketName, String objectKey, String nonmatchingEtagConstraints){
		// create all variables	
		final GetObjectRequest request = new GetObjectRequest(bucketName, objectKey);
		if(!nonmatchingEtagConstraints.isEmpty()){
			final List<String> etags = new LinkedList<String>();
			etags.add(nonmatchingEtagConstraints);
			request.setNonmatchingETagConstraints(etags);
		}
		final GetObjectTask task = new GetObjectTask(requestId);
		
		//call AWS SDK on UI thread
		ThreadHelper.callOnUIThread(new Runnable() {
			public void run() {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
			}
		});
	}
	
	/**
	 * Setting the content length from the array lets the SDK send the stream without buffering it
	 * to find its size.
	 */
	public void putObject(final int requestId, String bucketName, final String objectKey, byte[] data, 
			String contentType){
		// create all variables	
		final ObjectMetadata om = new ObjectMetadata();
		om.setContentType(contentType);
		om.setContentLength(data.length);
		InputStream is = new ByteArrayInputStream(data);
		final PutObjectRequest request = new PutObjectRequest(bucketName, objectKey, is, om);
		final PutObjectTask task = new PutObjectTask(requestId);
		
		//call AWS SDK on UI thread
		ThreadHelper.callOnUIThread(new Runnable() {
			public void run() {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
			}
		});
	}
	
	/**
	 * Uploads from an in-memory stream and reports the upload's start time as its modified value.
	 */
	class PutObjectTask extends AsyncTask<PutObjectRequest, Void, PutObjectResult>{
		
		int requestId;
		long started = 0;
		long sizeBytes = 0;
		
		PutObjectTask(int id){
			requestId = id;
		}
		
		@Override
        protected PutObjectResult doInBackground(PutObjectRequest... param) { 
			PutObjectResult result = null;
									
			try{
				// Milliseconds from Date.getTime, passed to the report without the division by
				// 1000 that the get tasks apply.
				started = new Date().getTime();
				PutObjectRequest r = param[0];
				// Read before the client lookup, so the size is reported even when the upload then
				// fails.
				sizeBytes = r.getMetadata().getContentLength();
				AmazonS3Client s3Client = getClientForBucket(r.getBucketName());
				if(s3Client == null){
					// no credentials for this bucket, result stays null
				}
				else{
					result = s3Client.putObject(r);
				}
			}
			catch(Exception e){
				Log.e(LOG_TAG, "PutObjectTask", e);
			}
            return result; 
        }

		@Override
        protected void onPostExecute(final PutObjectResult result) { 
			// On UI thread - enter your code to modify the UI here.
			// result is the return value from doInBackground().
			
			int errorCode = result!=null ? ERROR_NONE : ERROR_UNKNOWN;
			String etag = result!=null ? result.getETag() : "";
			long modified = result!=null ? started : 0;
			
			ThreadHelper.callOnGLThread(new Runnable() {
				@Override
				public void run() {
			        reportPutObjectResult(requestId, errorCode, modified, etag, sizeBytes);
				}
			});
			
        }
			
	}
	
	/**
	 * Implemented in native code; every call from this class is made on the GL thread.
	 */
	public native void reportPutObjectResult(int requestId, int errorCode, long modified, String etag, long sizeBytes);
	public native void reportGetObjectResult(int requestId, int errorCode, byte[] data, String contentType, long modified, String etag);
	public native void reportGetObjectMetadataResult(int requestId, int errorCode, long modified, String etag, long sizeBytes);
	
	
	/**
	 * Streams an object straight to a file. Progress events are forwarded as they come, each
	 * reporting only the bytes of that event, not a running total.
	 */
	public void getObjectToFile(final int requestId, String bucketName, String objectKey, String destinationPath){
		// create all variables	
		final GetObjectRequest request = new GetObjectRequest(bucketName, objectKey);
		request.setGeneralProgressListener(new ProgressListener() {
			@Override
			public void progressChanged(ProgressEvent event) {
				final long additionalBytes = event.getBytesTransferred();
				ThreadHelper.callOnGLThread(new Runnable() {
					@Override
					public void run() {
						reportGetObjectToFileProgress(requestId, additionalBytes);
					}
				});
			}
		});
		
		final GetObjectToFileTask task = new GetObjectToFileTask(requestId, destinationPath);
		//call AWS SDK on UI thread
		ThreadHelper.callOnUIThread(new Runnable() {
			public void run() {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
			}
		});
	}
	
	/**
	 * Like GetObjectMetadataTask, but it also writes the body to the target path and returns the
	 * metadata the SDK gives for that download.
	 */
	class GetObjectToFileTask extends AsyncTask<GetObjectRequest, Void, ObjectMetadata>{
		
		int requestId;
		String path;
		
        public GetObjectToFileTask(int id, String filePath){
			requestId = id;
			path = filePath;
        }
		
		@Override
        protected ObjectMetadata doInBackground(GetObjectRequest... param) { 
			ObjectMetadata result = null;
			try{				
				GetObjectRequest r = param[0];
				AmazonS3Client s3Client = getClientForBucket(r.getBucketName());
				if(s3Client == null){
					// no credentials for this bucket, result stays null
				}
				else{
					
					// If the path has no parent directory, getParentFile returns null and the
					// resulting exception is caught, so the download is reported as
					// ERROR_FILENOTFOUND. createNewFile does nothing if the file already exists.
					File f = new File(path);
					f.getParentFile().mkdirs();
					f.createNewFile();
					
					result = s3Client.getObject(r, f);
				}
			}
			catch (Exception e){
				Log.e(LOG_TAG, "GetObjectToFileTask", e);
			}
            return result; 
        }

		@Override
        protected void onPostExecute(final ObjectMetadata result) { 
			
			// Every failure, including a missing client or a file system error, is reported as
			// ERROR_FILENOTFOUND.
			int errorCode = result!=null ? ERROR_NONE : ERROR_FILENOTFOUND;
			long modified = result!=null ? result.getLastModified().getTime()/1000 : 0;
			String etag = result!=null ? result.getETag() : "";
			long sizeBytes = result!=null ? result.getContentLength() : 0;
			
			ThreadHelper.callOnGLThread(new Runnable() {
				@Override
				public void run() {
			        reportGetObjectToFileResult(requestId, errorCode, modified, etag, sizeBytes);
				}
			});
			
        }
		
	}
	
	public native void reportGetObjectToFileResult(int requestId, int errorCode, long modified, String etag, long sizeBytes);
	/**
	 * Called once for each SDK progress event, on the GL thread, and possibly before the final
	 * result report is delivered.
	 */
	public native void reportGetObjectToFileProgress(int requestId, long additionalBytes);
	
}
