package quabedex.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.json.model.Language;
import quabedex.base.json.model.ListData;
import quabedex.base.misc.DataUtils;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.FolderSnapshot;
import quabedex.html.server.Datalist;
import quabedex.html.server.Datalists;

/**
 * handles text file operations in the survey's <b>text</b> folder
 */
final class TextRessourceStore {

  /** the resource access interface */
  private RessourceAccess resourceAccess;
  /** the survey's root folder */
  private String baseFolder;

  /** folder rs files are located in */
  private String rootFolder;

  private ConsoleWriter errorHandler;

  /**
   * Creates a TextRessourceStore
   * @param baseFolder - the root folder this instance operates on
   * @param resourceAccess - the resource access interface
   * @param rootFolder - the location of loose rs files
   * @param errorHandler - for error output
   */
  TextRessourceStore(String baseFolder,RessourceAccess resourceAccess,String rootFolder,ConsoleWriter errorHandler){
    this.baseFolder=baseFolder;
    this.resourceAccess=resourceAccess;
    this.rootFolder=rootFolder;
    this.errorHandler=errorHandler;
	}

  /**
   * determines the encoding of a text file
   * @param lang - the survey folder ( or null in which case rootFolder is used instead ) 
	 * @param rsName - the file name
   * 
   * @return an encoding specification for this file
   */
  public synchronized EncodingInfo readEncoding(String lang, String rsName) {
    // When no encoding is found, or the path fails the check, the returned info keeps its default
    // origin and charset.
    EncodingInfo encoding=new EncodingInfo();
    String enc=null;
    if(!staysInside(lang,rsName)) {
      return encoding;
    }

    File rs;
    // A null lang reads the loose file from rootFolder, but encoding.lst is only consulted for
    // survey folders.
    if(lang!=null) {
      rs=new File(baseFolder+"/"+lang+"/text/"+rsName);
    } else {
      rs=new File(rootFolder+"/"+rsName);
    }
		if(lang!=null) {
      String f=baseFolder+"/"+lang+"/text/"+"encoding.lst";
      File encF=new File(f);
      if (encF.exists()) {
        try {
          java.io.FileInputStream fis=new java.io.FileInputStream(f);
          Properties props=new Properties();
          // read
          props.load(fis);
          fis.close();
          // encoding.lst is read as properties keyed by the plain file name; its entry has
          // priority over detection.
          enc=props.getProperty(rsName);
        } catch(Exception xx) {
					xx.printStackTrace();
        }
      }
    }

    // not found in encoding.lst
    if(enc==null) {
      enc=MessageReporter.detectFileEncoding(rs);
			if(enc!=null) {
        // Origin 2 marks a detected encoding, origin 1 one taken from encoding.lst.
        encoding.origin=2;
        encoding.charset=enc;
      }
    } else {
			encoding.origin=1;
      encoding.charset=enc;
    }
    return encoding;
	}

  /**
   * reads a text file line by line
   * @param lang - the survey folder (or null in which case root is used instead )
   * @param rsName - the file name
   * @return the file as a LineBuffer object
   *
   */
  public synchronized LineBuffer readTextFile(String lang,String rsName) {
    LineBuffer lrs=null;
    // Returns null for paths that fail the check, for missing files, and after a read error.
    if(!staysInside(lang,rsName)) {
      return lrs;
    }
    try {
      String f;
      if(lang!=null) {
        f=baseFolder+"/"+lang+"/text/"+rsName;
      } else {
        f=rootFolder+"/"+rsName;
      }
      File rs=new File(f);
      if(rs.exists()) {
        // get encoding
        String enc=readEncoding(lang,rsName).charset;

        lrs=new LineBuffer();
        lrs.loadFile(f,enc);
      }
    } catch(Exception io) {
    	errorHandler.writeObject(io);
    }

    return lrs;
  }

  /**
   * writes a text file
   * @param lang - the survey name
   * @param rsName - the file name
   * @param lbuf - the text data object
   */
  public synchronized void writeTextFile(String lang,String rsName,LineBuffer lbuf) {
    if(!staysInside(lang,rsName)) {
      return;
    }
		try {
      // Always written as UTF-8 without a backup, unlike writeTextFileWithEncoding and writeBytes.
      lbuf.saveFileEncoded(baseFolder+"/"+lang+"/text/"+rsName, "UTF-8");
    } catch(Exception xx) {
			xx.printStackTrace();
    }

  }

  /**
   * lists the survey's text folder
   * @param lang - the survey name
   * @return the listing object or null if the folder doesn't exist
   */
  public synchronized LineBuffer listTextFiles(String lang) {
    LineBuffer lbuf=null;
    // Only the folder name is checked because no file name is involved.
    if(!staysInside(lang)) {
      return lbuf;
    }
    File ld=new File(baseFolder+"/"+lang+"/text");
    if(ld.exists()) {
      lbuf=new LineBuffer(ld.list());
    }
    return lbuf;
  }

  /**
   * returns the language ressources files in the survey folder's text subfolder
   * @param lang - the survey name
   * @return a list of Language objects with the name and date modified for each .lrs file
   */
  public synchronized List<Language> listLanguages(String lang) {
  	List<Language> langs=new LinkedList<Language>();

    LineBuffer flist=listTextFiles(lang);
    // A missing text folder yields an empty list, never null.
    if(flist==null)
      return langs;

    for (String file : flist.toArray()) {
      // The .lrs extension is matched case-insensitively.
      if (file.toLowerCase().endsWith(".lrs")) {
        Language language=new Language();
        language.setLrs(file);
        language.setModified(getLastModified(lang,file));
        langs.add(language);
      }
    }


    return langs;
  }

  /**
   * moves the current version of a ressource file to the backup folder as a time stamped copy.
   * @param lang - the (target) survey name
   * @param rsfile - the ressource file name (.lrs)
   * @return true iff the file was successfully archived
   */
  private synchronized boolean backupFile(String lang,String rsfile) {
    boolean ok=false;
    if(!staysInside(lang,rsfile)) {
      return ok;
    }

    String fname=baseFolder+"/"+lang+"/text/"+rsfile;
    File copy=new File(fname);
    if(copy.exists()) {
      // The stamp has one-second resolution, so two backups of the same file within one second
      // target the same name.
      String tstamp=new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

      // backup folder
      File bfolder=new File(baseFolder+"/"+lang+"/text/backup/");
      // backup file
      File newname=new File(baseFolder+"/"+lang+"/text/backup/"+tstamp+"_"+rsfile);

      if(!bfolder.exists())
        bfolder.mkdir();
      if(bfolder.exists()) {
        // copy
        try {
          // If the copy throws, the delete is skipped and false is returned, so the original stays
          // in place.
          FileUtils.copyFile(copy,newname);

          // delete
          copy.delete();
          // did the move succeed?
          ok=newname.exists();
        } catch(IOException x) {}
      }
    }

  	return ok;
  }

  /**
   * copies a file to a temporary download location
   * @param rsFile - the file to copy
   * @return the target file
   */
  public synchronized File copyToDownloadTmp(File rsFile) {
	  // The target is returned even when the copy failed; the failure is only logged.
	  File dst=resourceAccess.getLocalFile(rsFile.getName());
	  try {
      FileUtils.copyFile(rsFile,dst);
    } catch(IOException x) {
      resourceAccess.logMessage(LOGLEVEL.ERROR,"Couldn't copy "+rsFile.getAbsolutePath()+" to DownloadTmpFile");
	  }
    return dst;
  }

  /**
   * writes bytes to a file in a language folder's text subfolder
   * @param lang - the survey name
   * @param rsfile - the (target) file name
   * @param bytes - the byte buffer
   * @return true if the write operation succeeded
   */
  public synchronized boolean writeBytes(String lang,String rsfile,byte[] bytes) {
    if(!staysInside(lang,rsfile)) {
      return false;
    }
    boolean ok=true; // backup success or no copy necessary
    File wfile=new File(baseFolder+"/"+lang+"/text/"+rsfile);

    // BACKUP existing file no matter the encoding
    if(wfile.exists()) {
      // If an existing file can't be backed up, nothing is written and false is returned, so the
      // original stays unchanged.
      ok=backupFile(lang,rsfile);
    }

    try {
    	if(ok) {
        FileOutputStream fos = new FileOutputStream(wfile);
        fos.write(bytes);
        fos.close();
      }
    } catch(Exception xx) {
			xx.printStackTrace();
    }
    // A write error is only printed; the result still checks that the file exists.
    return ok&&wfile.exists();
  }

	/**
	 * returns the last modified date of the specified file
	 * @param lang - the language
	 * @param rsfile - the file
	 * @return the last modified date or null
	 */
	public synchronized Date getLastModified(String lang,String rsfile) {
		if(!staysInside(lang,rsfile)) {
			return null;
		}
		File rsfile_=RessourceAccessImpl.joinPath(new String[]{baseFolder, lang, "text", rsfile});
		// joinPath may give null, which is answered like a missing file.
		if(rsfile_!=null&&rsfile_.exists()) {
      return new Date(rsfile_.lastModified());
		}
		return null;
	}

  /**
   *
   * writes a text file with specified encoding
   * @param lang - the language ( folder )
   * @param rsfile - the file name
   * @param lbuf - the file contents
   * @param encoding - the encoding
   * @return true - the write operation completed successfully
   */
  public synchronized boolean writeTextFileWithEncoding(String lang,String rsfile,LineBuffer lbuf,String encoding) {
    if(!staysInside(lang,rsfile)) {
      return false;
    }
    boolean ok=true;
    File wfile=new File(baseFolder+"/"+lang+"/text/"+rsfile);

    // BACKUP existing file
    if(wfile.exists()) {
      // Same rule as writeBytes: no write without a successful backup of an existing file.
      ok=backupFile(lang,rsfile);
		}
    // write the file to be uploaded
    try{
    	if(ok) {
    		lbuf.saveFileEncoded(wfile.getAbsolutePath(),encoding);
      }
    } catch(Exception xx){
			xx.printStackTrace();
    }
    return ok&&wfile.exists();
  }

  /**
   * deletes a file in the survey's text folder
   * @param lang - the survey name
   * @param rsfile - the file name
   */
	public synchronized void deleteFile(String lang,String rsfile) {
    if(!staysInside(lang,rsfile)) {
      return;
    }
    File wfile=RessourceAccessImpl.joinPath(new String[]{baseFolder, lang, "text", rsfile});
    if(wfile.exists()) wfile.delete();
	}


	/**
	 * loads a dropdown list ( datalist = jsonized list )
	 * @param mr A message reporter
	 * @param datalists Datalists object that has lists
	 * @param lang the survey folder
	 * @param dlistfile the datalist file
	 * @return a datalist with data or null
	 */
	public synchronized Datalist loadDatalist(MessageReporter mr, Datalists datalists, String lang, String dlistfile) {
		Datalist list = null;
		if(datalists != null) {
			// The cached list, when present, is returned without reading the file.
			list = datalists.getDatalist(lang, dlistfile);
		}
		if(list == null) {
			try {
				File f = RessourceAccessImpl.joinPath(new String[] {baseFolder, lang, "text", dlistfile});

				// readTextFile also applies the path check; a missing or rejected file ends in the
				// catch block, which reports through mr when one is given.
				LineBuffer lbuf = this.readTextFile(lang, dlistfile);
				String content = lbuf.toString();

				// unjsonize data
				List<ListData> lts = (List<ListData>) DataUtils.fromJson(content, new ListDataTypeToken(this).getType());

				list = new Datalist(lang, dlistfile, f);
				list.addAll(lts);

				// keep the list for servlet and android builds
				if(datalists != null && (BuildConfig.isServletBuild() || BuildConfig.isAndroid())) {
					datalists.addDatalist(list);
				}

			} catch (Exception e) {
				if(mr != null) {
					mr.reportDebugError(String.format("Datalist /%s/text/%s invalid.", lang, dlistfile));
				}
			}
		}

		return list;
	}

	/**
	 * Test if a file exists
	 * @param lang - the file's folder name
	 * @param dlistfile - the file name
	 * @return true if the file exists, false otherwise
	 */
	public synchronized boolean fileExists(String lang, String dlistfile) {
		if(!staysInside(lang, dlistfile)) {
			return false;
		}
		File f = RessourceAccessImpl.joinPath(new String[] {baseFolder, lang, "text", dlistfile});
		return f.exists();
	}

	/**
	 * Tests that the given path parts contain no parent folder references
	 * @param names - the path parts ( null entries are ignored )
	 * @return true if no part leads out of its folder
	 */
	private static boolean staysInside(String... names) {
		// Null parts are skipped so that a null lang can be checked together with a file name.
		for(String name : names) {
			if(name == null) continue;
			// Parts are split on both slash and backslash; "a/../b" fails, while "a..b" passes
			// because only a whole ".." segment counts.
			for(String part : name.split("[/\\\\]")) {
				if(part.equals("..")) return false;
			}
		}
		return true;
	}

	/**
	 * Takes a snapshot from the content's dir in form of a map with file objects and
	 * the last modification time as values so we can tell if the folder content did
	 * change later on quickly.
	 * @param lang - the folder
	 * @return a snapshot of its contents
	 */
	public synchronized FolderSnapshot takeSnapshot(String lang) {
		return new FolderSnapshot(RessourceAccessImpl.joinPath(new String[] {baseFolder, lang, "text"}));

	}

	/**
	 * Test if the old content map differs from the current
	 * (Note: only files in the snapshot are checked, so deletes and modifications will trigger,
	 *  but files added later will not)
	 * @param fsnapshot - the old snapshot
	 * @return true if a file of the snapshot is missing or was modified
	 */
	public synchronized boolean isSnapshotUnchanged(FolderSnapshot fsnapshot) {
		for(File f : fsnapshot.keySet()) {
			// Only files recorded in the snapshot are compared, so a file added later is not
			// detected.
			if(!f.exists() || f.lastModified() != fsnapshot.get(f).longValue()) {
				return true;
			}
		}
		return false;
	}

}
