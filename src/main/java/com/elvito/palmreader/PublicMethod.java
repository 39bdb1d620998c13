/*
 * Static helpers and shared state for the reader: server URL constants and builders, stream and
 * byte conversions, recursive file listing and deletion on external storage, cover extraction, and
 * storage, memory and id queries. Nothing is instantiated and every member is static, so the
 * lists, the flag and the cancel map act as process-wide state seen by every caller. Deletion and
 * listing recurse through subdirectories, with deleteDirectory calling deleteFile for each file
 * and itself for each folder. Debug text goes through myOutput, whose flag is off, so most traces
 * print nothing.
 */
package com.elvito.palmreader;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

public class PublicMethod {

	public final static String ACTION_EXCEPTION = "exception";
	public final static String ACTION_LOAD = "down";
	public final static String baseUrl="http://content.example/ad/ini.aspx?";
	public final static String getbaseUrl="http://content.example/ad/getad.aspx?";
	public final static String bookQueryUrl="http://content.example/book/search.aspx";
	public final static String bookClassUrl="http://content.example/book/booktype.aspx";
	public final static String bookSpecialUrl="http://content.example/book/booktype.aspx?album=t";
	public final static String bookChooseUrl="http://content.example/book/booklist.aspx";
	public final static String helpUrl="http://content.example/book/help.aspx";
	
	public static final String iPath = "/palmReader";
	
	/**
	 * Root folder on external storage, rebuilt from the storage directory's parent and name and
	 * ending in a separator, so names such as "cover" or "bookmark.db" can be appended directly.
	 */
	public static final String path = Environment.getExternalStorageDirectory().getParent()
	+ File.separator + Environment.getExternalStorageDirectory().getName()
	+ File.separator + "palmReader/";

	public static final String DBBookPath = path + "/palmreader.db"; // 书架数据库路径
	public static final String DBBookMarkPath = path + "bookmark.db"; // 书签数据库路径
	public static String bookName = "";

	public static String chinesebookName = ""; // 下载文件，在书架中的名称
	public static ArrayList<String> nameArrayList = new ArrayList<String>();
	public static ArrayList<String> nameArrayList2 = new ArrayList<String>();

	public static boolean finishdown = false;

	// 下载，请求暂停
	public static HashMap<String, String> cancelDownload = new HashMap<String, String>();

	// 测试
	public static void myOutput(String strContent) {
		// The local flag is fixed false, so calls build their message string but print nothing;
		// myOutput2 below is the always-on twin.
		boolean iFlag = false;
		if (iFlag)
			System.out.println(strContent);
	}

	// 测试
	public static void myOutput2(String strContent) {
		boolean iFlag = true;
		if (iFlag)
			System.out.println(strContent);
	}

	// byte[] 转化为 InputStream
	public static InputStream GetInputStreamFromByte(byte[] data) {
		InputStream is = new ByteArrayInputStream(data);
		return is;
	}

	// InputStream 转化为 byte[]
	public static byte[] GetByteFromInputStream(InputStream is)
			throws IOException {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		int ch;
		// Reads one byte per call until -1; the caller keeps the stream and must close it, since
		// only the output buffer is closed here.
		while ((ch = is.read()) != -1) {
			bytestream.write(ch);
		}
		byte imgdata[] = bytestream.toByteArray();
		bytestream.close();

		return imgdata;
	}
	// InputStream 转化为 byte[]
	public static byte[] GetByteFromInputStream1(InputStream is)
	throws IOException {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		int len = 0;
		byte[] buf = new byte[1024]; 
		// Same result as GetByteFromInputStream but copies up to 1024 bytes per read; len counts
		// only the bytes filled, so a short final read writes just that many.
		while ((len = is.read(buf)) != -1) {
			bytestream.write(buf, 0, len); 
		}
		byte imgdata[] = bytestream.toByteArray();
		bytestream.close();
		return imgdata;
	}

	// String 转化为 InputStream
	public static InputStream GetInputStreamFromString(String text) {
		 // Encodes with the platform default charset, so non-ASCII text round-trips only when
		 // GetStringFromInputStream decodes with the same default.
		 InputStream stream=new ByteArrayInputStream(text.getBytes());
		return stream;
	}

	// InputStream 转化为 String，读取失败时返回 null
	public static String GetStringFromInputStream(InputStream inputStream) {
		String result = "";
		try {
			BufferedInputStream bis = new BufferedInputStream(inputStream);
			// Starts at 50 bytes and grows as bytes are appended; an empty stream yields "" rather
			// than null.
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			result = new String(baf.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}

	/**
	 * 应用启动状态
	 */
	public static String getAdStateUrl(final int aid, final int cid,
			String date, String imsi) {
		// Values are concatenated as given, without URL encoding; e.g. aid 3, cid 5, date "d",
		// imsi "i" gives baseUrl + "aid=3&cid=5&date=d&imsi=i".
		String iStrUrl = baseUrl + "aid=" + aid + "&cid=" + cid + "&date="
				+ date + "&imsi=" + imsi;
		return iStrUrl;
	}

	/**
	 * 应用启动状态
	 */
	public static String getAppStateUrl(final int aid, final int cid) {
		String iStrUrl = getbaseUrl + "aid=" + aid + "&cid=" + cid;
		return iStrUrl;
	}

	// 启动浏览器
	public static void openUrlByString(Context cx, String url) {
		Uri myUri = Uri.parse(url);
		Intent returnIt = new Intent(Intent.ACTION_VIEW, myUri);
		// If no installed app handles the URI, startActivity throws ActivityNotFoundException.
		cx.startActivity(returnIt);
	}

	/**
	 * 删除单个文件
	 * 
	 * @param fileName
	 *            被删除文件的文件名
	 * @return 文件删除成功返回true，否则返回false
	 */
	public static boolean deleteFile(String fileName) {
		File file = new File(fileName);
		// Only regular files are handled. A directory name, or a file that can't be removed,
		// returns false.
		if (file.isFile() && file.exists() && file.delete()) {
			myOutput("---onefilesuccess" + fileName + "成功！");
			return true;
		} else {
			myOutput("---one fail" + fileName + "失败！");
			return false;
		}
	}

	/**
	 * 删除目录（文件夹）以及目录下的文件
	 * 
	 * @param dir
	 *            被删除目录的文件路径
	 * @return 目录删除成功返回true，否则返回false
	 */
	public static boolean deleteDirectory(String dir) {
		// 如果dir不以文件分隔符结尾，自动添加文件分隔符
		if (!dir.endsWith(File.separator))
			dir = dir + File.separator;
		File dirFile = new File(dir);
		// 如果dir对应的文件不存在，或者不是一个目录，则退出
		if ((!dirFile.exists()) || (!dirFile.isDirectory())) {
			myOutput("dirfail" + dir + "目录不存在！");
			return false;
		}
		boolean flag = true;
		// 删除文件夹下的所有文件(包括子目录)
		File[] files = dirFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			// 删除子文件
			if (files[i].isFile()) {
				// The first failure stops the loop, leaving later entries and this directory in
				// place, and the method returns false.
				flag = deleteFile(files[i].getAbsolutePath());
				if (!flag)
					break;
			} // 删除子目录
			else {
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag)
					break;
			}
		}
		if (!flag) {
			myOutput("删除目录失败");
			return false;
		}
		// 删除当前目录
		if (dirFile.delete()) {
			myOutput("dirdelete" + dir + "成功！");
			return true;
		} else {
			myOutput("dirfail" + dir + "失败！");
			return false;
		}
	}

	// 根据路径得到所有文件
	public static List<File> listFile(File path) {
		List<File> list = new ArrayList<File>();
		 myOutput("--paa---"+path.listFiles());

		// Each subdirectory recurses, so the result holds .pd files at every depth; a folder whose
		// listFiles returns null contributes nothing.
		if (path.listFiles() != null) {
			for (File item : path.listFiles()) { // 遍历父目录下所有文件或文件夹

				if (isValidFileOrDir(item)) {

					myOutput("-----" + item.isDirectory() + item.getName()
				 + item.getPath());

					if (item.isDirectory()) {
						list.addAll(listFile(item));
					} else {
						 myOutput("***----******false");
						// This match is case-sensitive, so "book.pd" is added while "BOOK.PD"
						// passes isValidFileOrDir but is not added.
						if (item.getName().endsWith(".pd")) {
							myOutput("-----*****false");
							list.add(item);
						}
					}
				}
			}
		}
		myOutput("-----list" + list + list.size());
		return list;
	}

	private static boolean isValidFileOrDir(File file) {
		// Directories always pass so the caller can descend; files pass when the lowercased name
		// ends in ".pd".
		return file.isDirectory() ? true : file.getName().toLowerCase().endsWith(".pd");
	}
	/*
	 * 插入书架
	 */
	public static void insertBook(String path, String filename, String picname) {
		File file = new File(path);
		PublicMethod.myOutput("--filepath--" + file.getPath());
		try {
			// The archive at path is opened and the entry filename + "/bg01.jpg" is passed to
			// ZipUtil.UnZipFolderPic with target folder path + "cover" and name picname; every
			// exception is printed and swallowed, so a missing file leaves no cover and no error
			// for the caller.
			InputStream is = new FileInputStream(file);
			ZipUtil.UnZipFolderPic(
					is,
					filename + "/bg01.jpg",
					PublicMethod.path + "cover",
					picname);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	// 系统分区可用空间（KB）
	public static long readSystem(){
		File root = Environment.getRootDirectory();
		StatFs sf = new StatFs(root.getPath());
		long blockSize = sf.getBlockSize();
		long blockCount = sf.getBlockCount();
		long availCount = sf.getAvailableBlocks();
		 Log.d("", "block大小:"+ blockSize +",block数目:"+ blockCount +",总大小:"+blockSize*blockCount/1024+"KB");
		 Log.d("", "可用的block数目：:"+ availCount +",可用大小:"+ availCount*blockSize/1024 +"KB");
		// Free space in KB is available blocks times block size divided by 1024; e.g. 1000 blocks
		// of 4096 bytes gives 4000. This measures the system root partition, not external storage.
		return availCount*blockSize/1024;
	}
	
	 public static String getAvailMemory(Activity activity) {
		  ActivityManager am = (ActivityManager)      activity.getSystemService(Context.ACTIVITY_SERVICE);
		  ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo ();
		  am.getMemoryInfo(mi);
		  // Returns availMem formatted for display as a size string, not a number.
		  return Formatter.formatFileSize(activity.getBaseContext(), mi.availMem);
	 }
	    public static String getGuid()
	    {
	        // Random version-4 UUID as a 36-character string with hyphens.
	        UUID uuid = UUID.randomUUID();  
	        return uuid.toString();
	    }
	    /**
	     * 获得url中的第一个匹配参数<param>的值
	     */
	    public static String getParameter(String paraStr, String url) {
	        // The url must contain '?', otherwise body[1] is out of range and throws.
	        String[] body = url.split("\\?");
	        // The leading "&" lets the first parameter match the same "&name=" pattern as later
	        // ones, so "x" does not match inside "ax=".
	        String str = "&" + body[1];
	        String paraName = paraStr + "=";
	        String result = "";
	        if (str.indexOf("&" + paraName) != -1) {
	            int start = str.indexOf("&" + paraName) + 1;
	            if (str.substring(start, str.length()).indexOf("&") != -1) {
	                String TmpStr = str.substring(start, str
	                        .length());
	                // Trace for "a?x=1&y=2" with paraStr "x": str is "&x=1&y=2", start is 1,
	                // TmpStr is "x=1&y=2", substring(0, 3) is "x=1", and the replace below leaves
	                // "1".
	                result = TmpStr.substring(TmpStr.indexOf(paraName), TmpStr
	                        .indexOf("&")
	                        - TmpStr.indexOf(paraName));
	            } else {
	                result = str.substring(start, str.length());
	            }
	        } else {
	            // An absent parameter yields the literal "none", not null or "".
	            result = "none";
	        }
	        result = result.replace(paraStr + "=", "");
	        return result;
	    }
}
