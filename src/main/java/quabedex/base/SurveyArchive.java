/*
 * Moves surveys from the working area into an archive directory under the project's data path,
 * where each archived survey gets its own folder holding a config.json with its settings and a .qp
 * export. archiveSurvey writes the settings and the export, then clears the survey from the
 * working area; listSurveys reads each folder's config.json, and hasSurvey searches that list by
 * name. All public methods are synchronized on the instance, so one archive object runs these
 * steps one at a time; hasSurvey is reentered from archiveSurvey under the same lock.
 */
package quabedex.base;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.DataUtils;
import quabedex.base.misc.FileUtils;
import quabedex.html.server.SurveyServer;

public final class SurveyArchive
   {
   private SurveyServer project;

   public SurveyArchive(SurveyServer project)
      {
      this.project = project;
      }

   /**
    * Returns true only when the export file exists afterwards; every failure returns false with a
    * message added to errors.
    */
   public final synchronized boolean archiveSurvey(String name,
                                                   List<String> errors)
      {
      // make sure we have a valid directory
      if (project.getDataPath() == null)
         {
         errors.add(Ressources.resourceMap.getText("ERR_NO_ARCHIVE"));
         return false;
         }

      // do not overwrite existing archives
      if (hasSurvey(name))
         {
         errors.add(Ressources.resourceMap.getText("ERR_ARCHIVE_EXISTING"));
         return false;
         }

      SurveySettings settings;
      // A survey without loadable settings is refused before any folder is made.
      if ((settings = this.project.getFileRessources().loadSurveySettings(name)) == null)
         {
         errors.add(String.format("%s [%s]",
                                  Ressources.resourceMap.getText("ERR_READ_FILE"),
                                  "config.json"));
         return false;
         }

      File target;
      if ((!(target = RessourceAccessImpl.joinPath(this.project.getDataPath(), name)).exists()))
         target.mkdirs();

      try {
         // create the /config.json
         File configFile = RessourceAccessImpl.joinPath(this.project.getDataPath(),
                                                         name,
                                                         "config.json");
         // The settings copy goes next to the export so listSurveys can show the survey's details
         // without opening the .qp file.
         FileUtils.writeJson(configFile, settings, "UTF-8");

         // now archive the rest
         File zip = this.project.getFileRessources().exportWithOptions(name,
                                                                       this.project.getDataPath() + "/" + name,
                                                                       false,
                                                                       ".qp",
                                                                       true);
         if ((zip == null) || (!zip.exists()))
            {
            errors.add(Ressources.resourceMap.getText("ERR_ARCHIVING_FAILED"));
            this.project.getFileRessources().logMessage(LOGLEVEL.ERROR,
                                                        String.format("%s [%s]", Ressources.resourceMap.getText("ERR_ARCHIVING_FAILED"), name));
            return false;
            }

         // remove the survey from workdir
         this.project.getFileRessources().clearSurvey(name);
         return true;
         }
      catch (Exception e)
         {
         // remove the archive directory
         try {
            // Any exception while writing or exporting removes the whole archive folder, including
            // a config.json already written, so no half-made archive is listed.
            FileUtils.deleteFolder(target);
            }
           catch (FileNotFoundException f2)
           {
           this.project.getFileRessources().logMessage(LOGLEVEL.ERROR, e.toString());
           }
         errors.add(Ressources.resourceMap.getText("ERR_ARCHIVING_FAILED"));
         this.project.getFileRessources().logMessage(LOGLEVEL.ERROR, String.format("%s [%s]", Ressources.resourceMap.getText("ERR_ARCHIVING_FAILED"), name));
         return false;
         }
      }

   // list available archived surveys
   public final synchronized List<SurveySettings> listSurveys()
      {
      // Returns an empty list when there is no data path or it is not a directory; plain files
      // beside the folders are ignored.
      List<SurveySettings> archiveList;
      archiveList = new LinkedList<>();
      if (this.project.getDataPath() == null)
         return archiveList;
      File arcDir = new File(this.project.getDataPath());
      if (!arcDir.exists() || !arcDir.isDirectory())
         return archiveList;
      for (File arc : arcDir.listFiles())
         {
         if (arc.isDirectory()) // there COULD be other files, too
            {
            // ensure there is a json file with info
            File json = RessourceAccessImpl.joinPath(arc.getAbsolutePath(), "config.json");
            // A folder holding only name.qp gets a minimal config.json with just the name, and its
            // timestamp is copied from the archive so the listed date is the archive's time, not
            // the time of this scan.
            if (!json.exists())
               {
               // only the archive file exists?
               File zipFile;
               if ((zipFile = RessourceAccessImpl.joinPath(arc.getAbsolutePath(), arc.getName() + ".qp")).exists())
                  {
                  // create a valid json file
                  SurveySettings settings;
                  settings = new SurveySettings();
                  settings.setName(arc.getName());
                  try
                  {
                  FileUtils.writeJson(json, settings, "UTF-8");

                  // use the same timestamp as of the archive file
                  json.setLastModified(zipFile.lastModified());
                  }
                 catch (IOException e)
                 {
                 e.printStackTrace();
                 }
                }
              }
            // add it
            try
            {
            // The listed modification date comes from config.json's file time, not its content; a
            // folder whose config.json can't be read is logged and left out of the list.
            SurveySettings config;
            config = FileUtils.readJson(json, SurveySettings.class, "UTF-8");
            config.setLastModified(new Date(json.lastModified()));
            archiveList.add(config);
            }
           catch (IOException i)
           {
           this.project.getFileRessources().logMessage(LOGLEVEL.ERROR, String.format("%s [%s]", Ressources.resourceMap.getText("ERR_READ_FILE"), json.getAbsolutePath()));
           }
          }
        }
      return archiveList;
      }

   public final synchronized File backupArchive(String surveyName)
      {
      // Returns null for an empty name, no data path, a missing archive file or a failed copy;
      // otherwise the File of the copy.
      if (DataUtils.isAnyEmpty(surveyName) || (this.project.getDataPath() == null))
         return null;
      File source = RessourceAccessImpl.joinPath(this.project.getDataPath(), surveyName, surveyName + ".qp");
      if (!source.exists())
         return null;
      // Milliseconds since the epoch name a fresh subfolder, so each backup of name/name.qp lands
      // at name/<millis>/name.qp without overwriting earlier ones.
      String timestamp = String.valueOf(new Date().getTime());
      File target  = RessourceAccessImpl.joinPath(this.project.getDataPath(),
                                                   surveyName,
                                                   timestamp,
                                                   surveyName + ".qp");
      try{
         FileUtils.copyFile(source, target);
         }
      catch (IOException e)
         {
         this.project.getFileRessources().logMessage(LOGLEVEL.ERROR, "Couldn't copy " + source.getAbsolutePath() + " to " + target.getAbsolutePath());
         return null;
         }
      return target;
      }

   public final synchronized boolean hasSurvey(String surveyName)
      {
      List<SurveySettings> list;
      list = listSurveys();
      // Names match exactly and case-sensitively via equals.
      for (SurveySettings s : list)
         if (surveyName.equals(s.getName()))
            return true;
      return false;
      }
   }
