/*
 * Extracts one named entry from a ZIP stream into app-private storage or a given folder, lists an
 * archive's file entries, and opens or deletes files by path. Each unzip method wraps the caller's
 * stream in a ZipInputStream and walks the entries in archive order. It compares each entry name
 * with the requested name and copies the matching entry's bytes out in 1024-byte chunks.
 * UnZipFolderApp and UnZipFolder check directory or file paths with isInside before creating them,
 * and the two boolean methods report whether the requested entry was found.
 */
package com.elvito.palmreader;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
	
	/**
	 * 获得压缩文件内文件列表
	 * @return 压缩文件内的文件
	 * @throws Exception 当解压缩过程出错时抛出
	 */
	public static List<File> GetFileList(InputStream inZip, boolean bContainFolder, boolean bContainFile) throws Exception  {
		// Only non-directory entries reach the list, and only when bContainFile is true. Directory
		// entries are only logged, with their trailing slash removed. Files are built from the
		// bare entry name, so they are relative paths and nothing is written to disk.
		List<File> fileList = new ArrayList<File>();
		ZipInputStream zipIn = new ZipInputStream(inZip);
		
		// ZipEntry类用于表示ZIP文件条目
		ZipEntry zipEntry;
		
		while ((zipEntry = zipIn.getNextEntry()) != null) {
			String szName = zipEntry.getName();
			if (zipEntry.isDirectory()) {
				PublicMethod.myOutput("----isDirectory()--");
				// 获取部件的文件夹名
				szName = szName.substring(0, szName.length() - 1);
			} else {
				PublicMethod.myOutput("------else");
				File file = new File(szName);
				if (bContainFile) {
					fileList.add(file);
				}
			}
			PublicMethod.myOutput("------szName"+ szName);
		}
		zipIn.close();
		return fileList;
	}

	public static void UnZipFolderApp(InputStream inZip, String name, Context context) throws Exception {
		
		Log.v("XZip", "UnZipFolder1(String, String)");
		
		String text = "";  
		
		// ZipInputStream类用于以解压方式读取ZIP文件格式。
		ZipInputStream zipIn = new ZipInputStream(inZip);
		
		try {
			// ZipEntry类用于表示ZIP文件条目
			ZipEntry zipEntry;
			// The loop does not stop at a match. If the archive holds the same name twice, each
			// copy reopens the file with truncation and the last one wins.
			while ((zipEntry = zipIn.getNextEntry()) != null) {	
				PublicMethod.myOutput("????");
				String szName = zipEntry.getName();
				PublicMethod.myOutput("-----szName-" + szName + "name"+ name);
				if (zipEntry.isDirectory()) {
					// 获取部件的文件夹名
					szName = szName.substring(0, szName.length() - 1);
					// A folder is created only when its canonical path stays under the app files
					// directory. For example, an entry "../x/" resolves outside and is skipped.
					File folder = new File(context.getFilesDir().getPath() + File.separator + szName);
					if (isInside(context.getFilesDir(), folder)) {
						folder.mkdirs();
					}
				} else {
					if (szName.equals(name)) {
						// openFileOutput takes a plain name inside the app files directory. A
						// matching entry such as "a/b.txt" contains a separator, so this call
						// throws for it.
						FileOutputStream out = context.openFileOutput(szName, Context.MODE_PRIVATE);  
					
						byte[] buffer = new byte[1024];
						int len;
					
						try {
							// read returns -1 at the end of the current entry, not the end of the
							// archive, so exactly this entry's bytes are copied.
							while ((len = zipIn.read(buffer)) != -1) {
								out.write(buffer, 0, len);
								out.flush();
								PublicMethod.myOutput("**********" + text);
							}
						} finally {
							out.close();
						}
					}
				}	
			}
		} finally {
			// Closing here also closes the caller's stream, even when a write fails.
			zipIn.close();
		}
	}
	
	public static void UnZipFolder(InputStream inZip, String name, String outPathString) throws Exception {
		
		Log.v("XZip", "UnZipFolder1(String, String)");
		
		// ZipInputStream类用于以解压方式读取ZIP文件格式。
		ZipInputStream zipIn = new ZipInputStream(inZip);
		
		// ZipEntry类用于表示ZIP文件条目
		ZipEntry zipEntry;
		while ((zipEntry = zipIn.getNextEntry()) != null) {
			PublicMethod.myOutput("????=====");
			String szName = zipEntry.getName();
			
			PublicMethod.myOutput("-----szName-" + szName + "name"+ name + zipEntry.isDirectory());
			if (zipEntry.isDirectory()) {
				PublicMethod.myOutput("?????");
				// 获取部件的文件夹名
				szName = szName.substring(0, szName.length() - 1);
				File folder = new File(outPathString + File.separator + szName);
				// The base is outPathString plus a separator. A folder entry like "../up/"
				// resolves outside it and is skipped rather than created.
				if (!isInside(new File(outPathString + File.separator), folder)) {
					continue;
				}
				boolean b = folder.mkdirs();
				PublicMethod.myOutput("*****folder" + folder.getName() + b);
			} else {
				// The first file entry whose name equals name is written, and the break then ends
				// the scan, so later entries, including duplicates, are never read.
				if (szName.equals(name)) {
					File file = new File(outPathString + File.separator + szName);
					if (!isInside(new File(outPathString + File.separator), file)) {
						continue;
					}
			
					// FileOutputStream truncates an existing file, so no bytes of a longer old
					// file remain. An archive need not list the entry's folders, so they are made here.
					file.getParentFile().mkdirs();
					file.createNewFile();
					FileOutputStream out = new FileOutputStream(file);
					
					byte[] buffer = new byte[1024];
					int len;
					
					// 将压缩条目的内容写入文件
					while ((len = zipIn.read(buffer)) != -1) {
						out.write(buffer, 0, len);
						out.flush();
					}
					out.close();
					break;
				}
			}
		}
		zipIn.close();
	}
	
	public static boolean UnZipFolderPic(InputStream inZip, String name, String outPathString, String path) throws Exception {
		
		Log.v("XZip", "UnZipFolder1(String, String)");
		
		// ZipInputStream类用于以解压方式读取ZIP文件格式。
		ZipInputStream zipIn = new ZipInputStream(inZip);
		// ZipEntry类用于表示ZIP文件条目
		ZipEntry zipEntry;
		
		PublicMethod.myOutput("----zipEntry = inZip.getNextEntry()" + inZip);
		boolean f = false;
		while ((zipEntry = zipIn.getNextEntry()) != null) {
			PublicMethod.myOutput("????=====");
			// Backslashes become slashes so that names stored with Windows separators still match
			// a name given with "/". For example, "img\\a.png" matches "img/a.png".
			String szName = zipEntry.getName().replace("\\", "/");
			
			PublicMethod.myOutput("-----szName-" + szName + "name"+ name + zipEntry.isDirectory());
			if (zipEntry.isDirectory()) {
				PublicMethod.myOutput("?????");
				// 获取部件的文件夹名
				szName = szName.substring(0, szName.length() - 1);
				// A directory entry only ensures outPathString itself exists, because output goes
				// straight into that folder.
				File folder = new File(outPathString);
				boolean b = folder.mkdirs();
				PublicMethod.myOutput("*****folder" + folder.getName() + b);
			} else {
				File dirfile = new File(outPathString);
				PublicMethod.myOutput("----dirfile" + dirfile.exists());
				if(!dirfile.exists()){
					dirfile.mkdirs();
				}
				if (szName.equals(name)) {
					f = true;
					// The entry is saved as outPathString/path whatever its name inside the
					// archive. createNewFile throws if path names a subfolder that does not exist
					// yet.
					File file = new File(outPathString + File.separator + path);
					file.createNewFile();
					FileOutputStream out = new FileOutputStream(file);
					
					byte[] buffer = new byte[1024];
					int len;
					
					// 将压缩条目的内容写入文件
					while ((len = zipIn.read(buffer)) != -1) {
						out.write(buffer, 0, len);
						out.flush();
					}
					out.close();
					break;
				} else {
					// f is true only when the loop leaves through the break after a match. A miss
					// resets it, and reaching the last entry returns false.
					f = false;
				}
			}
		}
		zipIn.close();
		return f;
	}
	
	// 解压指定条目，并以给定的文件名保存
	public static boolean UnZipFolderFile(InputStream inZip, String name,
			String outPathString, String filename) throws Exception {

		boolean f = false;
		Log.v("XZip", "UnZipFolder1(String, String)");

		// ZipInputStream类用于以解压方式读取ZIP文件格式。
		ZipInputStream zipIn = new ZipInputStream(inZip);
		// ZipEntry类用于表示ZIP文件条目
		ZipEntry zipEntry;

		while ((zipEntry = zipIn.getNextEntry()) != null) {
			PublicMethod.myOutput("????=====");
			String szName = zipEntry.getName().replace("\\", "/");

			PublicMethod.myOutput("-----szName-" + szName + "name" + name);
			if (zipEntry.isDirectory()) {
				PublicMethod.myOutput("?????");
				// 获取部件的文件夹名
				szName = szName.substring(0, szName.length() - 1);
				File folder = new File(outPathString);
				boolean b = folder.mkdirs();
				PublicMethod.myOutput("*****folder" + folder.getName() + b);
			} else {
				File dirfile = new File(outPathString);
				PublicMethod.myOutput("----dirfile" + dirfile.exists());
				if (!dirfile.exists()) {
					dirfile.mkdirs();
				}
				// A match is written under outPathString and ends the scan. The result is true
				// only in that case.
				if (szName.equals(name)) {
					f = true;
					File file = new File(outPathString + File.separator
							+ filename);
					file.createNewFile();
					FileOutputStream out = new FileOutputStream(file);

					byte[] buffer = new byte[1024];
					int len;

					// 将压缩条目的内容写入文件
					while ((len = zipIn.read(buffer)) != -1) {
						out.write(buffer, 0, len);
						out.flush();
					}
					out.close();
					break;
				} else {
					f = false;
				}
			}
		}
		zipIn.close();
		return f;
	}

	/**
	 * Both paths are made canonical, so ".." and symbolic links are resolved before comparing. For
	 * example, /data/files/a/../b becomes /data/files/b and is inside, while /data/files/../x
	 * becomes /data/x and is not.
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// Appending the separator stops /data/files from accepting a sibling such as /data/filesX.
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		// The second test lets the base folder itself count as inside.
		return targetPath.startsWith(basePath) || (targetPath + File.separator).equals(basePath);
	}

	// 读取应用私有目录中的文件
	public static InputStream ReadFileInApp(Context context, String txt){
		InputStream fin = null;
		
		String fileName = txt;
		// Only the part after the last "/" is kept, because openFileInput accepts a bare name in
		// the app files directory. For example, "books/a.txt" opens "a.txt". The method returns
		// null when the file is missing, so callers must check for null and close the stream.
		int lastpos = fileName.lastIndexOf("/");
		if (lastpos != -1){
			fileName = fileName.substring(lastpos + 1);
		}

        try {
        	fin = context.openFileInput(fileName);
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return fin;
	}
	
	/**
     * 读取文件
     * @param txt 文件路径
     * @return 输入流
     */
    public static InputStream ReadFile(String txt){
    	InputStream fin = null;
    	
        File file = new File(txt);
        // A missing path returns null. The catch also turns a path that exists but cannot be
        // opened, such as a directory, into null.
        if (file.exists())
        {
        	try {
				fin = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
        }
        return fin;
    }
    
    /**
     * 删除文件
     * @param path 文件存储路径
     * @param filename 文件名
     */
    public static void DeleteFile(String path, String filename){
    	// The parts are joined with "/", and a missing file is a silent no-op.
    	File file = new File(path + "/" + filename);
		
		PublicMethod.myOutput("-----is" + file.exists());
		
		if (file.exists()){
			PublicMethod.myOutput("------deletefile");
			file.delete();
		}
    }
}
