package quabedex.base;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.filter.AcceptAllFilter;
import quabedex.base.filter.ZipNameFilter;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.DataUtils;
import quabedex.base.misc.FileUtils;
import quabedex.html.server.SurveyServer;

public final class BackupManager {
  private SurveyServer server;

  public BackupManager(SurveyServer server) {
    this.server = server;
  }

  /**
   * Creates a new backup of the identified survey if it is marked as inactive and a backup
   * directory has been configured for use by the application. If the number of allowed
   * backups per survey has been exceeded, the oldest backup will be removed.
   *
   * @param survey the ID of the affected survey
   * @return {@code false} if the survey settings could not be loaded, the survey is active or an
   * error occurred, {@code true} otherwise, in any of the following cases:<ul><li>backup
   * successfully created;</li><li>no backup dir configured and no backup was created.</li></ul>
   */
  public final synchronized boolean createBackup(String survey) {
    final SurveySettings settings;
    // Settings that cannot be loaded give false, before the active check is made.
    if ((settings = server.getFileRessources().loadSurveySettings(survey)) == null)
      return false;

    if (settings.isActive()) {
      // we will not create a backup for a survey that is marked 'active'!
      server.getFileRessources().
          logMessage(LOGLEVEL.WARNING, String.format("No backup created for %s because survey is active", survey));
      return false;
    }

    // getHost() serves as the backup root directory; without one, skipping the backup counts as
    // success.
    if (server.getHost() == null) {
      // no backup directory has been defined
      server.getFileRessources().
          logMessage(LOGLEVEL.WARNING, String.format("No backup created for %s because there is no backup directory defined", survey));
      return true;
    }

    File backup;
    File[] backups;
    String timestamp;
    while ((backup = RessourceAccessImpl.joinPath(server.getHost(), survey, survey + "_" + (timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())) + ".zip")).exists());

    // The whole survey is copied into the new zip, every file accepted.
    if (!server.getFileRessources().copyFiles(backup, survey, new AcceptAllFilter(), true)) {
      server.getFileRessources().logMessage(LOGLEVEL.ERROR, "Unexpected error while creating backup for " + survey);
      return false;
    }

    // Trims at most one backup per call, so a lowered limit is reached over several backups.
    if ((backups = backup.getParentFile().listFiles(new ZipNameFilter())).length > server.getMaxNumBackups()) {
      // find the oldest backup and remove it
      File removeVictim = null;
      long t1, t2;
      String name1, name2;

      for (File cBackup : backups) {
        if (removeVictim == null)
          removeVictim = cBackup;
        else {
          name1 = removeVictim.getName().replaceAll("\\.zip", "");
          name2 = cBackup.getName().replaceAll("\\.zip", "");

          try {
            // The number after the last underscore is the timestamp; the smaller one is the older
            // backup.
            t1 = Long.parseLong(name1.substring(name1.lastIndexOf('_') + 1, name1.length() - 1));
            t2 = Long.parseLong(name2.substring(name2.lastIndexOf('_') + 1, name2.length() - 1));
            if (t1 > t2) removeVictim = cBackup;

          } catch (NumberFormatException e) {
            // A name that does not parse is logged and leaves the current candidate unchanged.
            server.getFileRessources().logMessage(LOGLEVEL.ERROR, "Time parsing error while trying to remove oldest backup " + cBackup.getAbsolutePath());
          }
        }
      }

      if (removeVictim != null) {
        if (!removeVictim.delete()) {
          server.getFileRessources().logMessage(LOGLEVEL.ERROR, "Unexpected file error while removing backup " + removeVictim.getAbsolutePath());
        }
      }
    }

    return true;
  }

  /**
   * Returns all survey backups available.
   *
   * @return the result, never {@code null}
   */
  public final synchronized Map<String, List<BackupDescriptor>> listBackups() {
    Map<String, List<BackupDescriptor>> descriptors = new HashMap<>();
    List<BackupDescriptor> surveyBackups;
    File lBackup;

    if (server.getHost() == null) return descriptors;
    if (!(lBackup = new File(server.getHost())).exists()) return descriptors;

    for (File survey : lBackup.listFiles()) {
      if (survey.isDirectory()) {
        // Surveys with no matching backups are left out of the map, so it never holds empty lists.
        if (!(surveyBackups = listSurveyBackups(survey.getName())).isEmpty())
          descriptors.put(survey.getName(), surveyBackups);
      }
    }

    return descriptors;
  }

  /**
   * Returns all backups of a single given survey.
   *
   * @param survey the ID of the affected survey
   * @return the result, never {@code null}
   */
  private synchronized List<BackupDescriptor> listSurveyBackups(String survey) {
    List<BackupDescriptor> backups = new LinkedList<>();
    File survBackups;

    if (server.getHost() == null) return backups;
    if (!(survBackups = new File(server.getHost() + "/" + survey)).exists())
      return backups;

    for (File backup: survBackups.listFiles(new ZipNameFilter())) {
      // listFiles already filters with ZipNameFilter; this checks the name against its pattern
      // once more.
      if (backup.getName().matches(ZipNameFilter.zipPattern))
        backups.add(new BackupDescriptor(backup));
    }
    return backups;
  }

  /**
   * Copies the given file into the backup directory. The time of copying is evaluated to name
   * the new file path uniquely.
   *
   * @param survey   the ID of the affected survey
   * @param filename the name of the source file
   * @return the target file, or {@code null} if the given parameters are not valid, the
   * source file does not exist or it could not be copied
   */
  public final synchronized File archiveFile(String survey, String filename) {
    // validate parameters
    if (DataUtils.isAnyEmpty(survey) || DataUtils.isAnyEmpty(filename) || (server.getHost() == null))
      return null;

    // check if this file even exists
    File source;
    if (!(source = RessourceAccessImpl.joinPath(server.getHost(), survey, filename)).exists())
      return null;

    // generate backup file path and copy
    long copyTime = new Date().getTime();
    // The copy goes into a subdirectory named by the millisecond time, so repeated archives of one
    // file do not overwrite each other.
    File copyTarget = RessourceAccessImpl.joinPath(server.getHost(), survey, String.valueOf(copyTime), filename);
    try {
      FileUtils.copyFile(source, copyTarget);
    } catch (IOException e) {
      server.getFileRessources().
          logMessage(LOGLEVEL.ERROR,
              "Couldn't copy " + source.getAbsolutePath() +
                  " to " + copyTarget.getAbsolutePath());
      return null;
    }
    return copyTarget;
  }
}
