package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileTool {

	/**
	 * Set by open and cleared to null by close2; the methods that work on the opened file
	 * dereference it inside their try blocks, so calling them before a successful open returns
	 * their failure value.
	 */
	public FileConnection connection = null;
	private OutputStream outputStream = null;

	public byte state = 0; // 状态，0：文件已存在 1：新建文件或未打开
	public int mode; // 类型，读或者写

	public FileTool() {
		state = 1; // 默认为1
	}

	/**
	 * 打开文件连接，若文件不存在则创建，文件的路径可以采用相对路径，也可采用绝对路径，采用绝对路径时，可以通过有无“/”识别
	 * 
	 * @param filename
	 *            文件路径+文件名
	 * @param mode
	 *            打开方式
	 * @return true：打开文件成功false：打开文件失败
	 */
	public final boolean open(String filename, int mode) {
		// A non-empty name is required. Write modes first create missing parent folders through
		// checkPath, which does its own storageRoot prefixing, so the name is passed before it is
		// made absolute.
		if (!filename.equals("") && filename.length() >= 0 && filename != null) {
			this.mode = mode;
			if (this.mode == Connector.READ_WRITE
					|| this.mode == Connector.WRITE) {
				// 写入前先确保父目录存在
				FileTool.checkPath(filename);
			}
			try {
				if (!filename.startsWith("/")) {
					filename = AppConstants.storageRoot + filename;
				}
				connection = (FileConnection) Connector.open(
						"file://" + filename, this.mode);

				boolean exist = connection.exists();

				// Read mode never creates a file: a missing or unreadable file yields false, and
				// an existing one sets state to 0.
				if (mode == Connector.READ) {
					if (!exist || !connection.canRead()) {
						Log.begin();
						Log.log("打开" + filename + "文件不存在", (byte) 2);
						Log.end();
						return false;
					} else {
						this.state = 0;
						return true;
					}
				}

				// For write modes a missing file is created and state becomes 1, so callers can
				// tell a new file (1) from one that already existed (0). The result is still false
				// if the file cannot be written.
				if (!exist) {
					// 不存在则创建
					connection.create();
					this.state = 1;
				} else {
					this.state = 0;
				}
				if (!connection.canWrite()) {
					return false;
				}
				return true;
			} catch (Exception e) {
				// Any exception releases the connection, leaving the instance unopened.
				close2();
				Log.begin();
				Log.log("打开" + filename + "文件失败，消息：" + e, (byte) 2);
				Log.end();
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 向文件写入内容，将字节写入文件，注意数据结束后需调用close2关闭文件
	 * 
	 * @param data
	 *            字节数组
	 * @return true：写入成功 false：写入失败
	 */
	public final boolean write(byte[] data) {
		OutputStream output = null;
		boolean flag = false;
		try {
			// Existing content is cut to zero first, so each call replaces the whole file instead
			// of appending; the connection stays open afterwards and close2 must still be called.
			if (connection.fileSize() > 0)
				// 判断是否有数据，有则先清空
				connection.truncate(0);
			output = connection.openOutputStream(); // 打开输出流

			flag = writeChunked(data, output);
		} catch (Exception e) {
			Log.begin();
			Log.log("写入数据失败，消息：" + e, (byte) 2);
			Log.end();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
				}
			}
		}
		return flag;
	}
	
	/**
	 * 分批写入文件内容
	 * @param data 字节数据
	 * @param output 输出流
	 * @return true：写入成功 false：写入失败
	 */
	private boolean writeChunked(byte[] data, OutputStream output) {
		int counter = 1, start, end, write = 2048;
		boolean kp = true; // 是否继续写
		long length = data.length;
		try {
			if(length <= 2048) {
				output.write(data);
				output.flush();
			} else {
				int extra = 0;
				start = 0; // 开始位置
				// Arrays over 2048 bytes go out in 2048-byte pieces, each flushed. For 5000 bytes:
				// 2048 from offset 0, 2048 from 2048, then 5000 - 2*2048 = 904 from 4096; end then
				// equals length and the loop stops.
				while(kp){ // 循环写入数据
					if(counter * write >= length)
						end = (int)length;
					else
						end = counter * write;
					kp = end == length ? false : true; // 结束
					
					if(kp){
						extra = write;
					} else {
						// The last piece is whatever remains after counter - 1 full chunks.
						extra = (int)(length - (counter - 1) * write);
					}
					output.write(data, start, extra);
					output.flush();
					
					start = end; // 开始位置改变
					counter++;
				}
			}
		} catch (Exception e) {
			Log.begin();
			Log.log("写入数据失败，消息：" + e, (byte) 2);
			Log.end();
			return false;
		}

		return true;
	}

	/**
	 * 创建流
	 * 
	 * @return InputStream 流
	 */
	public final InputStream openInputStream() {
		// Returns null instead of throwing; the caller owns the returned stream and must close it.
		try {
			InputStream inputStream = connection.openInputStream();
			return inputStream;
		} catch (Exception e) {
			Log.begin();
			Log.log("打开输入流失败，消息：" + e, (byte) 2);
			Log.end();
			return null;
		}
	}

	/**
	 * DataInputStream variant of openInputStream with the same null-on-failure contract; the
	 * caller closes the stream.
	 */
	public final DataInputStream openDataInputStream() {
		try {
			DataInputStream inputStream = connection.openDataInputStream();
			return inputStream;
		} catch (Exception e) {
			Log.begin();
			Log.log("打开输入流失败，消息：" + e, (byte) 2);
			Log.end();
			return null;
		}
	}

	/**
	 * 读取文件中所有的数据
	 * 
	 * @return 字节数据
	 */
	public final byte[] readAll() {
		DataInputStream input = null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int counter, start, end, write = 2048;
		boolean kp = true; // 是否继续读

		try {
			// The size is read up front and each chunk of at most 2048 bytes is read with
			// readFully, so a file shorter than its reported size ends in an exception and a null
			// result. For 5000 bytes the chunks are 2048, 2048 and 904; an empty file makes one
			// zero-length read and returns an empty array.
			long len = connection.fileSize(); // 长度
			input = connection.openDataInputStream(); // 创建输入流

			counter = 1; // 累计查找次数
			start = 0; // 开始位置
			end = 0; // 结束位置

			byte[] buffer = new byte[2048];
			while (kp) { // 循环读入数据
				if (counter * write >= len) {
					end = (int) len;
				} else {
					end = counter * write;
				}
				kp = end == len ? false : true; // 判断是否为结束
				// 每次读取从start到end之间的数据
				int size = end - start;
				input.readFully(buffer, 0, size);
				os.write(buffer, 0, size); //添入新的字节数据
				start = end; // 开始位置改变
				counter++;
			}
			return os.toByteArray();
		} catch (Exception e) {
			Log.begin();
			Log.log("读取数据失败，消息：" + e, (byte) 2);
			Log.end();
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 关闭输出流,文件连接
	 */
	public final void close2() {
		// Each field is set to null even when close throws, so close2 can be called repeatedly and
		// the instance opened again.
		if (outputStream != null) {
			try {
				outputStream.close();
				outputStream = null;
			} catch (Exception e) {
				outputStream = null;
				Log.begin();
				Log.log("关闭文件输出流失败，消息：" + e, (byte) 2);
				Log.end();
			}
		}
		if (connection != null) {
			try {
				connection.close();
				connection = null;
			} catch (Exception e) {
				connection = null;
				Log.begin();
				Log.log("关闭文件失败，消息：" + e, (byte) 2);
				Log.end();
			}
		}
	}

	/**
	 * 获取文件的大小
	 * @return 文件大小，失败返回-1
	 */
	public final long getFileSize() {
		// -1 signals failure, including the case where no connection is open.
		long filesize = -1;
		try {
			filesize = connection.fileSize();
		} catch (Exception e) {
			Log.begin();
			Log.log("获取文件大小失败，消息：" + e, (byte) 2);
			Log.end();
			return -1;
		}
		return filesize;
	}

	/**
	 * 判断某一路径是否存在（从Resource.PATH开始进行拆分），若不存在则创建
	 * @param filename 文件路径 + 文件名
	 * @return 路径对应文件夹的状态，若创建失败则返回-2，否则返回0
	 */
	public static final int checkPath(String filename) {
		FileConnection fc = null, tempfc = null;
		try {
			// The parent folder is checked first; only when it is missing are the ancestor folders
			// from getParentPaths opened and created in order from the top, e.g.
			// "/root/app/mail/a.txt" gives "/root/", "/root/app/", "/root/app/mail/". Mode 3 is
			// Connector.READ_WRITE. -2 is returned only when a mkdir fails; other errors are
			// logged and still give 0.
			String path = getParentPath(filename);
			if (!path.startsWith("/")) {
				path = AppConstants.storageRoot + path;
			}

			fc = (FileConnection) Connector.open("file://" + path, 3);
			if (fc == null || !fc.exists()) {
				// 目录不存在
				Vector paths = getParentPaths(filename);
				if (paths.size() == 1) {
					try {
						// 只有一级目录，可以直接创建
						fc.mkdir();
					} catch (Exception e) {
						// 目录无法创建
						fc = null;
						Log.begin();
						Log.log("创建文件夹" + path + "失败，消息：" + e, (byte) 2);
						Log.end();
						return -2;
					}
				} else if (paths.size() > 1) {
					for (int i = 0; i < paths.size(); i++) {
						// The previous ancestor connection is closed before the next is opened, so
						// at most one is held at a time.
						closeQuietly(tempfc);
						tempfc = null;
						String dir = paths.elementAt(i).toString();
						if (!dir.startsWith("/")) {
							dir = AppConstants.storageRoot + dir;
						}
						tempfc = (FileConnection) Connector.open("file://"
								+ dir, 3);
						if (tempfc == null || !tempfc.exists()) {
							// 创建文件夹
							try {
								tempfc.mkdir();
							} catch (Exception e) {
								// 目录无法创建
								closeQuietly(tempfc);
								tempfc = null;
								Log.begin();
								Log.log("创建文件夹" + paths.elementAt(i).toString()
										+ "失败，消息：" + e, (byte) 2);
								Log.end();
								return -2;
							}
						}
					}
					closeQuietly(tempfc);
					tempfc = null;
				}
			}
		} catch (Exception e) {
			Log.begin();
			Log.log("FileTool.checkPath()方法错误,错误消息为" + e, (byte) 2);
			Log.end();
		} finally {
			try {
				if (fc != null) {
					fc.close();
				}
				if (tempfc != null) {
					tempfc.close();
				}
			} catch (Exception e) {
			}
		}
		return 0;
	}

	private static void closeQuietly(FileConnection c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 文件拷贝
	 * 
	 * @param newfile
	 *            新的文件名路径
	 * @return 
	 *         -3：文件夹无法创建或文件拷贝不成功
	 *         -2：无法创建新文件
	 *         -1：新文件已存在
	 *         0：成功
	 */
	public final int copyFile(String newfile) {
		FileConnection fs = null;
		OutputStream output = null;
		DataInputStream inputStream = null;
		// The target is made absolute before checkPath; its -2 result is reported as -3.
		if (!newfile.startsWith("/")) {
			newfile = AppConstants.storageRoot + newfile;
		}
		int ww = 2048;
		try {
			int state2 = checkPath(newfile);
			if (state2 <= -1) {
				return -3; // 文件夹无法创建
			}
			fs = (FileConnection) Connector.open("file://" + newfile, 3);
			// 文件如果存在，则直接返回
			if (fs.exists()) {
				return -1;
			} else {
				// 不存在则创建
				fs.create();
			}
			// 打开输出流
			output = fs.openOutputStream();
			// 无法创建文件，打开流失败，失败
			if (output == null) {
				return -2;
			}
			// The source is the file opened on this instance, copied in the same 2048-byte steps
			// as readAll; that connection is not closed here and stays owned by the caller.
			inputStream = connection.openDataInputStream();
			long len = connection.fileSize();
			int counter = 1;
			int start = 0;
			int end = 0;
			boolean kp = true;
			byte[] b = new byte[2048];
			while (kp) {
				if (counter * ww >= len) {
					end = (int) len;
				} else {
					end = counter * ww;
				}
				kp = end == len ? false : true;
				int tlen = end - start;
				inputStream.readFully(b, 0, tlen); // 读取数据
				output.write(b, 0, tlen);
				output.flush();
				start = end;
				counter++;
			}
		} catch (Exception e) {
			Log.begin();
			Log.log("复制文件失败，消息：" + e, (byte) 2);
			Log.end();
			return -3; // 文件拷贝不成功
		} finally {
			try {
				if (fs != null) {
					fs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (output != null)
					output.close();
			} catch (Exception e) {
			}
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
			}
		}
		return 0;
	}

	/**
	 * 获取存储目录的可用空间大小
	 * 
	 * @param root
	 *            目录名称，即根目录
	 * @return 可用空间大小
	 */
	public static final long getAvailableSize(String root) {
		FileConnection fc = null;
		long size = 0;
		if (root != null && root.trim().length() > 0) {
			try {
				// 打开根目录连接
				try {
					fc = (FileConnection) Connector.open("file:///" + root,
							Connector.READ_WRITE);
				} catch (Exception e) {
					Log.begin();
					Log.log("打开" + root + "可用空间大小失败line 751，消息：" + e,
							(byte) 2);
					Log.end();
					return 0;
				}
				try {
					size = fc.availableSize();
				} catch (Exception e) {
					Log.begin();
					Log.log("获取" + root + "可用空间大小失败line 764，消息：" + e,
							(byte) 2);
					Log.end();
					return 0;
				}
			} catch (Exception e) {
				Log.begin();
				Log.log("获取" + root + "可用空间大小失败，消息：" + e, (byte) 2);
				Log.end();
				return 0;
			} finally {
				try {
					if (fc != null) {// 防止资源浪费
						fc.close();
					}
				} catch (Exception e) {
				}

			}
		} else {
			Log.begin();
			Log.log("没有指定待获取空间大小的路径", (byte) 2);
			Log.end();
			return 0;
		}
		return size;
	}

	/**
	 * 检查是否有可用空间 如果剩余空间不小于1M,则返回true，否则返回false
	 */
	public static final boolean checkAvailableSpace() {
		//获取根目录
		try {
			MailUtils.checkStorageRoot();
			// Without a storage root, space is reported as available.
			if (AppConstants.storageRoot == null
					|| AppConstants.storageRoot.trim().length() <= 0) {
				Log.begin();
				Log.log("获取可用空间大小失败，Resource.PATH为空", (byte) 2);
				Log.end();
				return true;
			}
			// For storageRoot "/root/app/", path1 is "root/app/", p is 4 and parentpath "root/",
			// the file-system root whose free space is compared with 1048576 bytes (1 MiB).
			String path1 = AppConstants.storageRoot.substring(1,AppConstants.storageRoot.length());
			int p = path1.indexOf("/");
			// 获取根目录名如/root/app/则根目录名为root/
			String parentpath = path1.substring(0, p + 1);
			// 要求剩余空间至少1M
			long t = getAvailableSize(parentpath);
			if (t >= 1048576L) {
				return true; // 空间足够
			} else {
				return false; // 空间紧张或者用完了
			}

		} catch (Exception e) {
			Log.begin();
			Log.log("获取可用空间大小失败，消息：" + e, (byte) 2);
			Log.end();
		}
		return false;
	}

	/**
	 * 获取目录下的文件（夹）列表
	 * 
	 * @param path
	 *            路径
	 * @return 文件（夹）名称列表
	 */
	public final String[] listFiles(String path) {
		FileConnection fc = null;
		String[] filePathList = null;
		String fileURL;
		// Returns null when the folder is missing or cannot be opened; otherwise the names from
		// list(), copied into an array.
		if (path.startsWith("/")) {
			fileURL = path;
		} else {
			fileURL = AppConstants.storageRoot + path;
		}
		try {
			fc = (FileConnection) Connector.open("file://" + fileURL,
					Connector.READ);
			if (fc.exists()) {
				Enumeration en = fc.list();
				fc.close();
				fc = null;
				// 将文件都添加到文件列表之中
				Vector fileList = new Vector();
				while (en.hasMoreElements()) {
					String element = (String) en.nextElement();
					fileList.addElement(element);
				}
				filePathList = new String[fileList.size()];
				fileList.copyInto(filePathList);
				fileList = null;
			}
		} catch (Exception ex) {
			Log.begin();
			Log.log("获取手机根目录失败，消息：" + ex, (byte) 2);
			Log.end();
		} finally {
			try {
				if (fc != null) {
					fc.close();
				}
			} catch (Exception e) {
			}
		}
		return filePathList;
	}

	/**
	 * 删除指定名称的文件夹
	 * 
	 * @param fileURL
	 *            带删除的路径 （包名+文件夹名+'/'）
	 *            仅仅以'/'结束的名称才能识别为文件夹
	 * @return true：删除成功 false：删除失败
	 */
	public final boolean deleteDir(String fileURL) {
		FileConnection fc = null;
		// Empty folders are deleted directly. Otherwise entries ending in "/" are deleted
		// recursively, and plain files are deleted unless they end with Log.EXTENSION or
		// MailSettings.header. Returns true even when the folder did not exist.
		if (!fileURL.startsWith("/")) {
			fileURL = AppConstants.storageRoot + fileURL;
		}
		try {
			fc = (FileConnection) Connector.open("file://" + fileURL,
					Connector.READ_WRITE);
			if (fc.exists()) {
				Enumeration en = fc.list();
				if (!en.hasMoreElements()) {
					fc.delete();
					closeQuietly(fc);
					fc = null;
					return true;
				}
				// The listing connection is closed before the entries are processed; each
				// recursive call and deleteFile opens its own connection.
				fc.close();
				fc = null;
				boolean delete = true;
				while (en.hasMoreElements()) {
					String temp = fileURL + (String) en.nextElement();
					// 该方法只删除子目录和文件,日志及配置文件不作删除
					if (temp.endsWith("/")) {
						// 文件夹
						deleteDir(temp);
					} else {
						if (!temp.endsWith(Log.EXTENSION)
								&& !temp.endsWith(MailSettings.header)) {
							// 可以删除的文件类型
							deleteFile(temp);
						} else {
							delete = false;
						}
					}
				}
				// Only kept files at this level clear the flag; a subfolder that kept protected
				// files does not stop the attempt to delete the current folder, which goes through
				// deleteFile.
				if (delete) {
					// 可以删除当前目录
					deleteFile(fileURL);
				}
				return true;
			}
		} catch (Exception e) {
			Log.begin();
			Log.log("删除" + fileURL + "文件组失败，消息：" + e.getMessage(), (byte) 2);
			Log.end();
			return false;
		} finally {
			try {
				if (fc != null) {
					fc.close();
				}
			} catch (Exception e) {
			}
		}
		return true;
	}

	/**
	 * 删除文件
	 * 
	 * @param filename
	 *            带删除的路径 文件
	 * @return true：删除成功 false：删除失败
	 */
	public final boolean deleteFile(String filename) {
		// Deleting a missing file still counts as success; false comes from an empty name or a
		// failed open or delete.
		if (!filename.equals("") && filename.length() >= 0 && filename != null) {
			FileConnection fc = null;
			try {
				if (!filename.startsWith("/")) {
					filename = AppConstants.storageRoot + filename;
				}

				fc = (FileConnection) Connector.open("file://" + filename,
						Connector.READ_WRITE);
				if (fc.exists()) {
					fc.delete();
				}
				return true;
			} catch (Exception e) {
				Log.begin();
				Log.log("删除" + filename + "文件失败，消息：" + e.getMessage(),
						(byte) 2);
				Log.end();
			} finally {
				if (fc != null) {
					try {
						fc.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return false;
	}

	/**
	 * 获取传入之路径（是文件路径还是文件夹路径 请以“/”结束标示）的上一级目录
	 * 
	 * @param path
	 *            文件路径 或者文件路径+文件名
	 * @return 路径的父路径
	 */
	public static final String getParentPath(String path) {
		// e.g. "a/b/c.txt" gives "a/b/", a path already ending in "/" is returned unchanged, and a
		// name without "/" gives "".
		String ppath = path;
		if (path.indexOf("/") == -1)
			return "";
		if (path.charAt(path.length() - 1) != '/') {
			// 返回最后一个分隔符左边的部分
			for (int i = path.length() - 1; i >= 0; i--) {
				if (path.charAt(i) == '/') {
					ppath = path.substring(0, i + 1);
					break;
				}
			}
		}
		return ppath;
	}

	/**
	 * 获取某一文件路径的各级父路径
	 * 
	 * @param path 文件路径+文件名
	 * @return 各级父路径，路径中没有“/”时返回null
	 */
	public static final Vector getParentPaths(String path) {
		// e.g. "/root/app/x.txt" gives "/root/" and "/root/app/", because the slash at index 0 is
		// skipped. A path ending in "/" yields an empty vector, and one without "/" yields null.
		Vector vector = new Vector();
		String ppath = path;
		if (path.indexOf("/") == -1)
			return null; // 没有路径
		if (path.charAt(path.length() - 1) != '/') {
			// 收集父目录路径
			for (int i = 0; i < path.length(); i++) {
				if ((path.charAt(i) == '/') && (i != 0)) {
					ppath = path.substring(0, i + 1);
					vector.addElement(ppath); // 添入
				}
			}
		}
		return vector;
	}

	/**
	 * 获取文件名
	 * 
	 * @param path
	 *            文件路径+文件名
	 * @return 文件名
	 */
	public static final String getFileName(String path) {
		// e.g. "a/b/c.txt" gives "c.txt"; a trailing slash is not treated as a separator, so
		// "a/b/" gives "b/".
		String filename = path;

		char[] c = path.toCharArray();
		int length = c.length;

		if (filename.indexOf("/") == -1) {
			return filename;
		}

		for (int i = length - 1; i >= 0; i--) {
			if (c[i] == '/' && i != c.length - 1) {
				filename = filename.substring(i + 1, filename.length());
				break;
			}
		}
		return filename;
	}

	/**
	 * 跳过文件的前count个字节后，读取最多len个字节的数据
	 * 
	 * @param count
	 *            需要跳过的字节数
	 * @param len
	 *            需要读取数据的大小
	 * @param totalLen
	 *            原文件数据的大小（未使用）
	 * @return 字节数据，null：读取失败
	 */
	public final byte[] readBytes(int count, int len, long totalLen) {
		InputStream inputStream = null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] retVal = null;
		try {
			inputStream = connection.openInputStream();
			// 已读数量,读取长度
			int temp = 0, leng = len;
			byte[] b = new byte[len];

			// The first count bytes are skipped by reading them one at a time.
			for (int i = 1; i <= count; i++) {
				temp = inputStream.read();
			}

			// A single read, so the result may hold fewer than len bytes; reaching end of stream
			// right after the skip gives null.
			temp = inputStream.read(b, 0, leng);
			if (temp < 0) {
				inputStream.close();
				inputStream = null;
				os.close();
				os = null;
				return null;
			}
			os.write(b, 0, temp);
			inputStream.close();
			inputStream = null;
			retVal = os.toByteArray();
			os.close();
			os = null;
			b = null;

		} catch (Exception e) {
			e.printStackTrace();
			retVal = null;
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e1) {
			}
			try {
				os.close();
				os = null;
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
		return retVal;
	}

	/**
	 * 将连接的资源重新命名，注意：命名需要满足条件，如：不能包含非法字符等
	 * 
	 * @param newName
	 *            指定要重命名的资源的名称 这个名称就是不包含路径的文件或目录的名称
	 */
	public final void rename(String newName) {
		try {
			// Only the final name changes, not the folder. On failure the connection is closed, so
			// the instance must be opened again before further use.
			connection.rename(newName);
		} catch (Exception e) {
			close2();
			Log.begin();
			Log.log("重命名失败，消息：" + e.getMessage(), (byte) 2);
			Log.end();
		}
	}
}
