package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Environment;
import android.requisites.views.LoadingDialog;
import android.util.Base64;

import app.adapter.AppData;
import app.callback.Callback1;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The {@link DataLoader} class loads data via url as bitmap, file or plain text
 * and creates local cache files in external or internal memory.
 *
 */
public class DataLoader {
	/**
	 * The {@link CacheFile} class extends {@link File} to load/store data
	 * either in app directory in the external memory or in app directory in internal memory.
	 * The file will be directly created if specified.
	 * Through folder creation and access permission it has to be ensured before hand
	 * that the specified file storage location is available and issues occur else.
	 *
	 */
	public static class CacheFile extends File {
		/**
		 * Storage type. 0 is the context files directory (internalFile, internalFileSimple, the
		 * public constructor without external, or createFile with external set while storage is
		 * unmounted). 1 means external storage was mounted, or the public constructor with
		 * external. 2 means unmounted and not external.
		 */
		private int externalType;
		private boolean created = false;
		private CacheFile(String path, int externalType, boolean externalProvided, boolean doCreate) {
			super(path);
			init(externalType, externalProvided, doCreate);
		}

		private CacheFile(String path, String name, int externalType, boolean externalProvided, boolean doCreate) {
			super(path, name);
			init(externalType, externalProvided, doCreate);
		}
		
		private void init(int externalType, boolean externalProvided, boolean doCreate) {
			this.externalType = externalType;
			if (doCreate) {
				try {
					// Parent directories are made first so createNewFile does not fail on a
					// missing folder. The path always has a parent here because joinPath puts a
					// separator before the name.
					getParentFile().mkdirs();
					// createNewFile returns false when the file already exists, so created is true
					// only for a newly made file. An exception is logged and leaves it false.
					created = createNewFile();
				}catch (Exception e) {
					Logger.errorWithException(LOGGER_ID, "createAndLoad", e);
				}
				
				if (debugEnabled) {
					Logger.info(LOGGER_ID, "createFile: " + getPath() + " (externalType: " + this.externalType + ")");
				}
			}else {
				// Without creation, created means no regular file exists at the path yet. It is
				// true for a missing path and also for a directory.
				created = !isFile();
				if (debugEnabled) {
					Logger.info(LOGGER_ID, "createFile: " + getPath() + " (Simple)");
				}
			}
		}
		
		public CacheFile(String path, String name, boolean external, boolean doCreate) {
			super(path, name);
			init(external?1:0, external, doCreate);
			if (debugEnabled) {
				Logger.info(LOGGER_ID, "createFile: " + getPath() + " (Custom)");
			}
		}
		
		/** @return storage type; 2 means the file is written via {@link Context#openFileOutput} */
		public int getExternalType() {
			return externalType;
		}
		
		/** @return boolean indicating if file is created */
		public boolean isCreated () {
			return created;
		}
	}
	
	/** Store companion static fields */
    private static Context appContext = null;
    private static int timeoutMs = 60000;
    private static boolean debugEnabled = false;
    private static final String LOGGER_ID = "DataLoader";

    private DataLoader() {}

    /** It is necessary to initialize the {@link DataLoader} context with this function
     * before other methods are used. */
    public static void setContext(Context context) {
        appContext = context;
    }
    
    /** Set debug parameter to {@code true} for detailed logging.
     * @param debug boolean
     * */
    public static void setDebug(boolean debug) {
    	debugEnabled = debug;
    }
    
    /**
     * Creates a {@link File} in target path if external memory is mounted or in internal memory else.
     *
     * @param dir			directory path
     * @param name			name of the file (incl. extension).
     * @param external		if true the app's external files directory is used, if available.
     * @param doLoadObject	if true the parent directories and the file are created.
     * @return CacheFile object
     */
    public static CacheFile createFile(String dir, String name, boolean external, boolean doLoadObject) {
    	// A read-only mount does not equal MEDIA_MOUNTED and takes the internal branch.
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    		String path;
    		if (external) {
                // Requires setContext first. getExternalFilesDir returns null when that storage is
                // not available, and the caller then gets null.
                File fileDirectory = appContext.getExternalFilesDir(dir);
                
                if (fileDirectory == null) {
                	Logger.error(DataLoader.class.getSimpleName(), "fileCreateExternal problem occured. getExternalFilesDir for path: "
                			+ "\"" +  dir + "\" failed");
                	return null;
                }
                
                path = fileDirectory.getPath();
    		}else {
    			// Not external: the dir is placed under the shared external storage root rather
    			// than the app's own folder.
    			path = joinPath(Environment.getExternalStorageDirectory().getPath(), dir);
    		}
    		return new CacheFile(path, name, 1, external, doLoadObject);
    	}else {
    		String path;
    		// With storage unmounted, an external request falls back to the private files
    		// directory as type 0.
    		if (external) return internalFile(dir, name, doLoadObject);
    		else path = joinPath(appContext.getFilesDir().getPath(), dir);
    		// Type 2 files are written and read at this path.
    		return new CacheFile(path, name, 2, false, doLoadObject);
    	}
    }
    
    /**
     * Creates a {@link File} in context files directory.
     * It may not be readable for other applications.
     *
     * @param name			filename path relative to the files directory (incl. extension).
     * @param doLoadObject	if true the parent directories and the file are created.
     * @return CacheFile object
     */
    public static CacheFile internalFileSimple(String name, boolean doLoadObject) {
    	String path = joinPath(appContext.getFilesDir().getPath(), name);
    	return new CacheFile(path, 0, true, doLoadObject);
    }
    
    /**
     * Creates a {@link File} in context files directory under {@code dir} argument
     * as directory path.
     * It may not be readable for other applications.
     *
     * @param dir			name of the parent directory.
     * @param name			name of file with extension.
     * @param doLoadObject	if true the parent directories and the file are created.
     * @return CacheFile object
     */
    public static CacheFile internalFile(String dir, String name, boolean doLoadObject) {
    	String path = joinPath(appContext.getFilesDir().getPath(), dir);
    	return new CacheFile(path, name, 0, true, doLoadObject);
    }
    
    /** Takes a path string and name and joins it to a local path string. */
    public static String joinPath(String path, String name) {
    	// Null parts become empty strings, so joinPath(null, "a.txt") gives "/a.txt".
    	// joinPath("/data", "img.png") gives "/data/img.png". Nothing removes duplicate
    	// separators.
    	if (name == null) name = "";
    	if (path == null) path = "";
    	return path + File.separator + name;
    }

	/** Takes a filename in assets folder and filename into target file object
	 * and writes binary content into target file. Existing target content will be overwritten.
	 * @param assetFilepath Path incl. filename and extension in assets folder
	 * @param targetFile Target (Cache)file to be written
	 * @return true if the whole asset was copied
     */
	public static boolean copyAssetToFile(String assetFilepath, CacheFile targetFile) {
    	InputStream myInput = null;
    	OutputStream myOutput = null;
    	try {
			myInput = appContext.getAssets().open(assetFilepath);
			myOutput = openOutputStream(targetFile);
	    	byte[] buffer = new byte[1024];
	    	int length;
	    	// read returns -1 at the end of the stream, so the loop stops there. Each pass writes
	    	// at most 1024 bytes.
	    	while ((length = myInput.read(buffer)) > 0) {
	    		myOutput.write(buffer, 0, length);
	    	}
	    	return true;
    	} catch (Exception e) {
    		Logger.errorWithException(LOGGER_ID, "getAssetFile", e);
    		return false;
    	}finally{
        	// Errors are logged and not rethrown; the caller learns of a partial copy from the
        	// false result. Output is closed before input.
        	if (myOutput != null) AppUtils.closeOutputStream(myOutput);
    		if (myInput != null) AppUtils.closeInputStream(myInput);
    	}
    }
    
    /** Gets a {@link DataInputStream} object from specified {@link CacheFile} object
     * to read content from specified file. After usage the steam should be closed. */
    public static DataInputStream openInputStream(CacheFile file) throws FileNotFoundException {
    	return new DataInputStream(new FileInputStream(file));
    }
    
    /** Gets a {@link DataOutputStream} object from specified {@link CacheFile} object
     * to write content in specified file. After usage the stream should be closed. */
    public static DataOutputStream openDataOutputStream(CacheFile file) throws FileNotFoundException {
    	return new DataOutputStream(openOutputStream(file));
    }
    
    @SuppressLint("WorldReadableFiles")
	private static FileOutputStream openOutputStream(CacheFile file) throws FileNotFoundException {
		// Type 2: the file lies in the context files directory, under its dir, where it is read
		// from again.
		if (file.getExternalType() == 2) {
			String path = file.getPath();
	        if (debugEnabled) {
	        	Logger.info(LOGGER_ID, "getFileOutputStream: " + path + " (ExternalNotAvailable)");
	        }
	        // Like openFileOutput with MODE_PRIVATE, this replaces any existing content.
	        return new FileOutputStream(path);
		} else {
			if (debugEnabled) {
	        	Logger.info(LOGGER_ID, "getFileOutputStream: " + file.getPath());
	        }
			// A new FileOutputStream truncates the target, so every write starts from an empty
			// file.
			return new FileOutputStream(file.getPath());
		}
    }

	/**
	 * Expects args[0] to be the target CacheFile and args[1] the url. The download starts as soon
	 * as the task is constructed.
	 */
	private static class FileDownloadTask extends LoadTask<Object, Boolean> {
        private boolean cancelled = false;
        String url;

		public FileDownloadTask(LoadingDialog progressView, Callback1<Boolean> callback, Object... args) {
        	super(progressView, callback, args);
        }

		@Override
		protected Boolean doInBackground(Object... args) {
            InputStream myInput = null;
            FileOutputStream myOutput = null;
            HttpURLConnection connect = null;
            try {
            	Logger.info(FileDownloadTask.class.getSimpleName(), "doInBackground");
            	CacheFile f = (CacheFile)args[0];
            	url = args[1].toString();
            	Logger.info(FileDownloadTask.class.getSimpleName(), "FileUrl: " + url);
                connect = (HttpURLConnection) new URL(url).openConnection();
				connect.setConnectTimeout(timeoutMs);
				if (AppData.getString("url_auth") != null) {
					String auth = "basic " + Base64.encodeToString(AppData.getString("url_auth").getBytes(), Base64.NO_WRAP);
					connect.setRequestProperty("Authorization", auth);
				}
				connect.setUseCaches(false);
                myInput = connect.getInputStream();
                int fileLength=0;
                // getContentLength returns -1 when the server sends no length. Progress is
                // published only for a positive length.
                if (progressView != null)
                	fileLength = connect.getContentLength();
                byte[] buffer = new byte[1024];
                int length;
                int loaded = 0;
                myOutput = openOutputStream(f);
                while (( length = myInput.read(buffer)) > 0) {
                	if (cancelled) {
                		Logger.info(LOGGER_ID, "ReadFileContent initiate Download stopped: " + url);
                		break;
                	}
                    myOutput.write(buffer, 0, length);
                    if (fileLength > 0)
                        publishProgress((loaded += length)/(float)fileLength * 100f);
                }
                if (cancelled) {
            		Logger.info(FileDownloadTask.class.getSimpleName(), "doInBackground");
                	Logger.info(LOGGER_ID, "ReadFileContent Download stopped: " + url);
            		return false;
            	}
            	Logger.info(FileDownloadTask.class.getSimpleName(), "/doInBackground");
                return true; 
            } catch ( Exception e) {
				Logger.errorWithException(FileDownloadTask.class.getSimpleName(), "doInBackground", e);
                return false;
            } finally {
            	// Output, input and connection are released on every path, including early returns
            	// and exceptions.
            	if (myOutput != null) AppUtils.closeOutputStream(myOutput);
                if (myInput != null) AppUtils.closeInputStream(myInput);
                if (connect != null) connect.disconnect();
            }
        }
    }
	
	/**
	 * Downloads content from specified url into local file and waits for the result.
	 * @param url String absolute path of url
     * @param targetFile CacheFile local file that gets initiated by download.
     * @return true if the download completed
	 */
	public static boolean downloadFile(String url, CacheFile targetFile) {
		try {
			// Constructing the task starts it; get() then blocks until doInBackground returns.
			// Exceptions and interruption give false. A false result may leave a partly written
			// target.
			return new FileDownloadTask(null, null, targetFile, url).get();
		} catch (Exception e) {
			Logger.errorWithException(LOGGER_ID, "fileLoadFromUrl", e);
			return false;
		}
	}

	/**
	 * Takes the local image file specified and creates a bitmap object. If 0 is specified for
	 * target width or height, the value will be estimated from the other value
	 * and image aspect ratio.
	 *
	 * @param width requested width
	 * @param height requested height
	 * 
	 * @return decoded bitmap or null on failure
	 */
	public static Bitmap loadImage(CacheFile file, int width, int height) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (width != 0 || height != 0) {
				// The first pass fills outWidth and outHeight without allocating pixels. With both
				// sizes 0, the image is decoded at full size.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getPath(), options);
				// A missing side follows the aspect ratio. For a 1200x800 image with height 300,
				// width becomes 1200 * 300 / 800 = 450.
				if (width == 0)	width =(int) (options.outWidth * ((float) height / options.outHeight));
				if (height == 0)height =(int) (options.outHeight * ((float) width / options.outWidth));
				
				options.inSampleSize = calculateInSampleSize(options, width, height);
				options.inJustDecodeBounds = false;
			}

            return BitmapFactory.decodeFile(file.getPath(), options);
        } catch (Exception e) {
    		Logger.errorWithException(DataLoader.class.getSimpleName(), "fileLoadImage", e);
            return null;
        }
	}
	
	/**
	 * Returns a power of two. It is the largest value that keeps both halved dimensions above the
	 * request, so the decoded image is never smaller than requested. For 4000x3000 requested at
	 * 500x375: 1 → 2 → 4, then 1500/4 = 375 is not above 375. Result 4, decoding to 1000x750.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Both sides must still exceed the request. The smaller ratio therefore decides when
			// doubling stops.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
	
	static private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
		private int reqWidth = 0;
		private int reqHeight = 0;
		
		private Callback1<Bitmap> callback = null;
		
        public ImageLoadTask(Callback1<Bitmap> callback, int reqWidth, int reqHeight) {
        	this.callback = callback;
        	this.reqWidth = reqWidth;
        	this.reqHeight = reqHeight;
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            Bitmap bitmap = null;
            InputStream inputSteam = null;
            HttpURLConnection connect = null;
            try {
            	URL src = new URL(args[0]);
            	connect = (HttpURLConnection) src.openConnection();
				if (AppData.getString("url_auth") != null) {
					String auth = "basic " + Base64.encodeToString(AppData.getString("url_auth").getBytes(), Base64.NO_WRAP);
					connect.setRequestProperty("Authorization", auth);
				}
            	connect.setUseCaches(false);
            	connect.setDoInput(true);
            	connect.setConnectTimeout(timeoutMs);
		    	inputSteam = connect.getInputStream();
		    	
		    	BitmapFactory.Options options = new BitmapFactory.Options();
		    	if (reqWidth != 0 || reqHeight != 0) {
			    	options.inJustDecodeBounds = true;
			        // With inJustDecodeBounds this returns null and only reads the header. The
			        // stream is consumed and closed afterwards.
			        BitmapFactory.decodeStream(inputSteam, null, options);
			        inputSteam.close();
	
			        // Same aspect-ratio fill as in loadImage. The request fields are overwritten,
			        // so this task instance is meant for one run.
			        if (reqWidth == 0)	reqWidth =(int) (options.outWidth * ((float) reqHeight / options.outHeight));
			        if (reqHeight == 0)	reqHeight =(int) (options.outHeight * ((float) reqWidth / options.outWidth));
	
			        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			        options.inJustDecodeBounds = false;
			        
			        // the first stream was consumed by the bounds decoding, so the image is requested again
			        connect.disconnect();
			        connect = (HttpURLConnection) src.openConnection();
			        if (AppData.getString("url_auth") != null) {
					    String auth = "basic " + Base64.encodeToString(AppData.getString("url_auth").getBytes(), Base64.NO_WRAP);
			        	connect.setRequestProperty("Authorization", auth);
			        }
			        connect.setUseCaches(false);
			        connect.setDoInput(true);
			        inputSteam = connect.getInputStream();
		    	}
		    	// Any exception leaves bitmap null, and that null is what get() or the callback
		    	// receive.
		    	bitmap = BitmapFactory.decodeStream(inputSteam, null, options);
		        inputSteam.close();
            } catch ( Exception e) {
                Logger.errorWithException(LOGGER_ID, "LoadImageFromURL", e);
            } finally {
            	if (inputSteam != null) AppUtils.closeInputStream(inputSteam);
            	if (connect != null) connect.disconnect();
            }
			return bitmap;
        }
        
        @Override
		protected void onPostExecute(Bitmap result) {
        	// Runs on the thread that handles AsyncTask results, with null when loading failed.
        	if (callback != null) callback.invoke(result);
		}
    }

	
	/**
	 * Downloads the image from the specified url as bitmap and waits for the result.
	 * The task can be executed parallel with other AsyncTasks or sequentially with core of execution
	 * thread or single AsyncTask thread.
	 * 
	 * @param imageUrl String
	 * @param reqWidth Integer target image width. If 0 is specified for
	 * target width or height, the value will be estimated from the other value.
	 * @param reqHeight Integer target image height
	 * @param parallelExecution boolean
	 * 
	 * @return downloaded bitmap or null on failure
	 */
	@SuppressLint("NewApi")
	public static Bitmap downloadImage(String imageUrl, boolean parallelExecution, int reqWidth, int reqHeight) {
		try {
			// Blocks until the task ends, with no callback. Any exception, including interruption,
			// returns null.
			return AppUtils.executeAsyncTask(new ImageLoadTask(null, reqWidth, reqHeight), parallelExecution, new String[]{imageUrl}).get();
		} catch (Exception exception) {
			Logger.errorWithException(LOGGER_ID, "getImageFromUrl", exception);
			return null;
		}
	}
	
	/** Rounds the corners of bitmap object with with given radius and return bitmap as new object.
	 * @param bitmap Bitmap
	 * @param radius Integer
	 * @return Bitmap
	 */
	public static Bitmap roundBitmap(Bitmap bitmap, int radius) {
	    final int color = 0xff424242;
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    final int width = bitmap.getWidth();
	    final int height = bitmap.getHeight();
	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, width, height);
	    final RectF rectF = new RectF(rect);

	    paint.setAntiAlias(true);
	    // Clears the new bitmap to fully transparent, so corners outside the rounded rectangle
	    // stay transparent.
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    canvas.drawRoundRect(rectF, radius, radius, paint);

	    // SRC_IN keeps source pixels only where the opaque rounded rectangle was drawn. The mask
	    // color's RGB never appears; only its full alpha matters. The input bitmap is left
	    // unchanged.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

	    canvas.drawBitmap(bitmap, rect, rect, paint);

	    return output;
	}
   
    /**
     * args[0] is the url and args[1] an optional POST body. A non-null body switches the request
     * to POST and writes it as UTF-8.
     */
    static private class UrlContentTask extends AsyncTask<String, Void, String> {
		private Callback1<String> callback = null;
		public UrlContentTask(Callback1<String> callback) {
        	this.callback = callback;
        }

        @Override
        protected String doInBackground(String... args) {
            Logger.info(LOGGER_ID, "ReadUrlContent: " + args[0]);
            StringBuilder sb = new StringBuilder();
            HttpURLConnection server = null;
            try {
                server = (HttpURLConnection) new URL(args[0]).openConnection();
                server.setConnectTimeout(timeoutMs);
                if (AppData.getString("url_auth") != null) {
                    String auth = "basic " + Base64.encodeToString(AppData.getString("url_auth").getBytes(), Base64.NO_WRAP);
                    server.setRequestProperty("Authorization", auth);
                }
            	server.setUseCaches(false);
            	if (args[1] != null) {// Send POST message
            		server.setRequestMethod("POST");
            		server.setDoOutput(true);
            		OutputStream os = server.getOutputStream();
            		BufferedWriter writer = new BufferedWriter(
            		        new OutputStreamWriter(os, "UTF-8"));
            		writer.write(args[1]);
            		writer.flush();
            		writer.close();
            		os.close();
            	}
            	
				// The response is decoded with the platform default charset, which is UTF-8 on
				// Android.
				BufferedReader br = new BufferedReader(new InputStreamReader(server.getInputStream()));
				String strLine = null;

                // readLine drops line terminators, so a body "a\nb" becomes "ab".
                while ((strLine = br.readLine()) != null) {
                    sb.append(strLine);
                }
                br.close();
            } catch ( Exception e) {
                Logger.errorWithException(LOGGER_ID, "ReadUrlContent", e);
                // Failure yields null. A successful request with an empty body yields "", so
                // callers can tell the two apart.
                return null;
            } finally {
                // Also closes the streams left open by a failure.
                if (server != null) server.disconnect();
            }
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String result) {
			if (callback != null) callback.invoke(result);
        }
    }
	
	/** Read the specified location content. The function is only intended to use
	 * with URLs and URIs online.
	 * 
	 * @param imageUrl String
	 * @param parallelExecution boolean
	 * @param postMessage body sent via POST if not null
	 * @param callback receives the content or null on failure
	 */
	@SuppressLint("NewApi")
	public static void readUrlContent(String imageUrl, boolean parallelExecution, String postMessage, Callback1<String> callback) {
		// Returns immediately; the content arrives only through the callback. A null postMessage
		// sends a plain GET.
		AppUtils.executeAsyncTask(new UrlContentTask(callback), parallelExecution, new String[]{imageUrl, postMessage});
	}
}
