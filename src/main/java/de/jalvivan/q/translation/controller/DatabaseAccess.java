package de.jalvivan.q.translation.controller;

import de.jalvivan.q.translation.model.LANGUAGE;
import de.jalvivan.q.translation.model.NativeText;
import de.jalvivan.q.translation.model.ORIGIN;
import de.jalvivan.q.translation.model.Project;
import de.jalvivan.q.translation.model.TargetLanguage;
import de.jalvivan.q.translation.model.Text;
import de.jalvivan.q.voting.origin.VotingOrigin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import lombok.SneakyThrows;
import quabedex.base.BomInputStream;
import quabedex.base.LineBuffer;
import quabedex.base.Ressources;
import quabedex.base.exceptions.FileFormatException;
import quabedex.base.exceptions.QException;
import quabedex.base.exceptions.UTF8BOMException;
import quabedex.base.misc.DataUtils;
import quabedex.base.misc.LatexTableBuilder;
import quabedex.html.server.SurveyServer;

/**
 * Access - interface for repetitive JPA database data manipulation.
 */
public class DatabaseAccess {
	/**
	 * The field is static, so every instance shares the factory created by the most recent server
	 * constructor. The no-argument constructor works only after one has run.
	 */
	private static EntityManagerFactory f;
	
	/**
	 * @param server
	 */
	public DatabaseAccess(SurveyServer server){
		f = LatexTableBuilder.createPersistenceFactory(server, "translation");
	}
	
	public DatabaseAccess() {}
	
	//*******************************************
	// Query methods
	//*******************************************
	
	/**
	 * Retrieves a list of all assigned translators for a specified target language.<br>
	 * If no user was assigned, the returned {@link List} will be empty.
	 * 
	 * @return
	 */
	public final synchronized List<String> findAssignedTranslators(String prjName, LANGUAGE target){
		EntityManager em = f.createEntityManager();

		StringBuilder business = new StringBuilder();
		business.append("select tl.assignedTranslators from TargetLanguage tl, Project p");
		business.append(" where p.name = tl.project.name");
		business.append(" AND p.name = :name");
		business.append(" AND tl.language = :lang");
		
		Query q = em.createQuery(business.toString());

		q.setParameter("name", prjName);
		q.setParameter("lang", target);

		List<String> resultList = q.getResultList();
		em.close();

		return resultList;
	}

	
	/**
	 * Retrieves a list of all target languages for a specified project.<br>
	 * If no language was yet defined, the returned {@link List} will be empty.
	 * 
	 * @return
	 */
	public final synchronized List<LANGUAGE> findLanguages(String projectName){
		EntityManager em = f.createEntityManager();

		StringBuilder business = new StringBuilder();
		business.append("select tl.language from TargetLanguage tl, Project p");
		business.append(" where p.name = tl.project.name");
		business.append(" AND p.name = :name");
		
		Query q = em.createQuery(business.toString());

		q.setParameter("name", projectName);

		List<LANGUAGE> resultList = q.getResultList();

		em.close();

		return resultList;
	}
	
	
	/**
	 * Retrieves a specified {@link TargetLanguage} for a project.<br>
	 * If no target language was added to the project, the method will return <code>null</code>.
	 * 
	 * @param projectName
	 * @param target
	 * @return
	 */
	public final synchronized TargetLanguage findTargetLanguage(String projectName, LANGUAGE target){
		TargetLanguage found = null;
		
		EntityManager em = f.createEntityManager();

		StringBuilder business = new StringBuilder();
		business.append("select tl from TargetLanguage tl, Project p");
		business.append(" where p.name = tl.project.name");
		business.append(" AND p.name = :name");
		business.append(" AND tl.language = :lang");
		
		Query q = em.createQuery(business.toString());

		q.setParameter("name", projectName);
		q.setParameter("lang", target);

		// The query runs twice. If more than one row matches, getSingleResult throws
		// NonUniqueResultException rather than picking one.
		if(q.getResultList().size() > 0){
			found = (TargetLanguage) q.getSingleResult();
		}
		em.close();
		
		if(found != null)
			return found;
		else return null;
	}

	
	/**
	 * Method that returns a list of all defined projects.<br>
	 * If no projects are saved yet, the method will return an empty {@link List}.
	 */
	public final synchronized List<Project> findAllProjects(){
		@SuppressWarnings("unchecked")
		List<Project> result = new LinkedList<Project>();
		
		EntityManager em = f.createEntityManager();		
		Query q = em.createQuery("select p from Project p");
		
		// With no rows the method returns the fresh empty LinkedList, never null.
		if(! q.getResultList().isEmpty()){
			result = q.getResultList();
		}
		em.close();
		
		return result;
	}


	/**
	 * Finds a saved project by its name.<br>
	 * If no name was given or the project does not exists, the method will return <code>null</code>.
	 * 
	 * @param name
	 * @return
	 */
	public final synchronized Project findProject(String name){
		Project found = null;
		
		EntityManager em = f.createEntityManager();		
		Query q = em.createQuery("select p from Project p where p.name = :name");
		q.setParameter("name", name);
		
		// A project name is expected to be unique. Two matching rows make getSingleResult throw.
		if(q.getResultList().size() > 0){
			found = (Project) q.getSingleResult();
		}
		em.close();
		
		if(found != null)
			return found;
		else return null;
	}
	
	
	/**
	 * Finds a saved {@link NativeText} from an existing {@link Project} by its key and project name.<br>
	 * If no text for the specific key can be obtained the method will return <code>null</code>.
	 * 
	 * @param prjname
	 * @param key
	 * @return
	 */
	public final synchronized NativeText findNativeText(String prjname, String key){
		Object found = null;
		
		EntityManager em = f.createEntityManager();		
		
		StringBuilder business = new StringBuilder();
		business.append("select n from NativeText n where n.key = :key");
		business.append(" AND n.project.name = :name");
		
		Query q = em.createQuery(business.toString());
		q.setParameter("key", key);
		q.setParameter("name", prjname);
		
		if(q.getResultList().size() > 0){
			found = (NativeText) q.getSingleResult();
		}
		
		em.close();		
		if(found != null)
			return (NativeText) found;
		else return null;
	}
	
	
	//*******************************************
	// Interaction methods
	//*******************************************
	
	/**
	 * Saves a specified target language for a defined project.
	 * 
	 * @param projectName
	 * @param language
	 */
	public final synchronized void saveTargetLanguage(String projectName, LANGUAGE language){
		boolean doMerge = true;
		
		// An unknown project is created and persisted together with its first target language. An
		// existing one is merged.
		Project project = findProject(projectName);
		if(project == null) {
			project = new Project(projectName);
			doMerge = false;
		}
		
		TargetLanguage target = new TargetLanguage(language);
		project.addTargetLanguage(target);
		
		if(doMerge) mergeProject(project);
		else this.saveProject(project);
	}

	
	/**
	 * Removes the given target language from the project and merges the change. Throws QException
	 * when the project does not exist.
	 */
	public final synchronized void updateProjectLanguage(String projectName, LANGUAGE language) throws QException{
		Project prj = this.findProject(projectName);
		if(prj == null) throw new QException(Ressources.resourceMap.getText("PROJECT_NEXISTS"));
		
		prj.removeTargetLanguage(language);
		this.mergeProject(prj);
	}
	
	
	/**
	 * Persists a given {@link Project} using the {@link EntityManager#persist(Object)} method.<br>
	 * Note that this instance must not exist as an entry in the database.
	 * 
	 * @param project
	 */
	private synchronized void saveProject(Project project){
		commitProject(project, COMMITTYPE.PERSIST);
	}
	
	
	/** Calls a merge of project texts by importing translations from another project resource of the system.
	 * 
	 * @param projectName
	 * @param dstLang
	 * @param overwrite
	 * @param srcProjectName
	 * @param srcLang
	 * @param method
	 * @return
	 */
	public final synchronized String importFromProject(String projectName, LANGUAGE dstLang, boolean overwrite, String srcProjectName, LANGUAGE srcLang, ORIGIN method){
		Map<String, VotingOrigin> translations = new HashMap<>();
		
		Project dstPrj = this.findProject(projectName);
		Project srcPrj = this.findProject(srcProjectName);
		
		if(dstPrj == null || srcPrj == null) throw new PersistenceException();
		
		Map<String, NativeText> textmatchResults = new HashMap<>();
		
		// A null method, or one that is not an import kind, falls back to full match.
		if(method == null || ! method.matchesAny(ORIGIN.IMPORT_FULLMATCH, ORIGIN.IMPORT_KEYMATCH, ORIGIN.IMPORT_TEXTMATCH)) 
			method = ORIGIN.IMPORT_FULLMATCH;
		
		// Text match indexes source texts by trimmed, lowercased value. Source values " Yes" and
		// "yes" share the key "yes", and the later one wins.
		if(method == ORIGIN.IMPORT_TEXTMATCH){
			for(NativeText src : srcPrj.getTextlist()){
				if(src.isActive() && src.hasContent()){
					Text src_native = src.getText();
					String value = (src_native == null ? null : src_native.getText());
					
					if(! DataUtils.isAnyEmpty(value)) {
						textmatchResults.put(value.trim().toLowerCase(), src);
					}
				}
			}
		}
		
		for(NativeText txt : dstPrj.getTextlist()){
			if(txt.isActive() && txt.hasContent()){
				String key = txt.getKey(), value = null, value_src = null;
				NativeText src_native = null;
				Text matchtxt = null;
				
				Text native_dst = txt.getText();
				value = native_dst == null ? null : native_dst.getText();
				
				if(! DataUtils.isAnyEmpty(value)){
					if(method == ORIGIN.IMPORT_TEXTMATCH){
						src_native = textmatchResults.get(value.trim().toLowerCase());
					} else {
						src_native = srcPrj.findText(key);
					}
					matchtxt = (src_native == null ? null : src_native.getText());
					value_src = (matchtxt == null ? null : matchtxt.getText());
					
					// Key match accepts any non-empty source text under the same key. Text match
					// has already matched by value. Full match also needs the native texts to be
					// equal, case included.
					if(! DataUtils.isAnyEmpty(value_src) && ((method != ORIGIN.IMPORT_FULLMATCH) || (value.equals(value_src)))){

						Text translation_srcLang = (matchtxt == null ? null : matchtxt.findTranslation(srcLang));
						
						if(translation_srcLang != null){
							String lang_srcvalue = (translation_srcLang == null) ? null : translation_srcLang.getText();
							if(! DataUtils.isAnyEmpty(lang_srcvalue)) translations.put(key, new VotingOrigin(lang_srcvalue, method));
						}
					}
				}
			}
		}
		
		// Every key here comes from the destination project, so the key check in mergeTranslations
		// cannot reject this import.
		return this.mergeTranslations(projectName, dstLang, overwrite, translations);
	}
	
	
	/** Imports the translations for a specified project from a stream, either as
	 * "key value" lines or, after a matching language header, as CSV rows.
	 * 
	 * @param projectName
	 * @param in
	 * @param dstLang
	 * @param overwrite
	 * @return
	 * @throws QException
	 */
	public final synchronized String importFromStream(String projectName, InputStream in, LANGUAGE dstLang, boolean overwrite) throws QException{
		BufferedReader reader = null;
		Map<String, VotingOrigin> translations = new HashMap<>();
		String line;
		
		try{
			BomInputStream bom = new BomInputStream(in);
					
			// Input without a byte order mark is refused before any line is read.
			if(! bom.hasBom()) throw new UTF8BOMException();
			bom.skipBom();
			
			reader = new BufferedReader(new InputStreamReader(bom, "UTF-8"));
			boolean checkHeader = true;
			boolean isPropertiesFile = false;
			
			while ((line = reader.readLine()) != null) {
				
				// Only the first line is tested as a header. If it matches dstLang, it is skipped
				// and every following line is read as CSV. Otherwise the first line is already
				// treated as data.
				if(checkHeader){
					checkHeader = false;
					if(Ressources.matchesLanguageHeader(line, dstLang)) {	
						isPropertiesFile = true;
						continue;
					}
				}
				
				String[] pair = null;
				
				if(DataUtils.isAnyEmpty(line)) pair = null;
				else if(isPropertiesFile == false){
					// The line splits at the first space only. "greeting Hello world" gives key
					// "greeting" and value "Hello world".
					String[] content = line.split(" ", 2);
					if(content == null || content.length != 2) pair = null;
					else pair = content;
				}
				else{
					String[] content = DataUtils.parseCsvRow(line);
					// A CSV row must have exactly 8 columns; column 0 is the key and column 6 the
					// translation.
					if(content == null || content.length != 8) pair = null;
					else pair = new String[] { content[0], content[6] };
				}
				
				// One empty or malformed line aborts the whole import before anything is merged. A
				// repeated key keeps its last value.
				if(pair == null) throw new FileFormatException(line);
				else translations.put(pair[0], new VotingOrigin(pair[1], ORIGIN.IMPORT_KEYMATCH));
			}
		} catch(IOException ioerr){
			throw new QException(Ressources.resourceMap.getText("ERR_READ_FILE"));
		} finally {
			try {
				if(reader != null) reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return this.mergeTranslations(projectName, dstLang, overwrite, translations);
	}
	
	
	/**
	 * @param projectName 
	 * @param dstLang 
	 * @param overwrite
	 * @param translations 
	 * @return
	 */
	@SneakyThrows
	private synchronized String mergeTranslations(String projectName, LANGUAGE dstLang, boolean overwrite, Map<String, VotingOrigin> translations){
		// @SneakyThrows lets the checked FileFormatException leave this method without being
		// declared.
		Project prj = this.findProject(projectName);
		if(prj == null) throw new PersistenceException();
		
		Set<String> nativeKeys = new HashSet<>();
		List<NativeText> nativeTextlist = prj.getTextlist();
		
		// Inactive texts are collected too, so their keys also pass the check below.
		for(NativeText txt : nativeTextlist) nativeKeys.add(txt.getKey());
		
		// If one key can't be found in this project,
		// reject the whole import.
		for(String key : translations.keySet()){
			if(! nativeKeys.contains(key)) throw new FileFormatException(key + " " + translations.get(key));
		}
		
		int merged = 0;
		for(NativeText txt : nativeTextlist){
			boolean skip = false;
			
			// An existing non-empty translation is kept unless overwrite is set. An empty one is
			// always filled.
			Text txt_dstLang = txt.getText().findTranslation(dstLang);
			if(txt_dstLang != null){
				String value_dstLang = txt_dstLang.getText();
				if(! DataUtils.isAnyEmpty(value_dstLang)) skip = ! overwrite; 
			}
			
			if(! skip){
				String key = txt.getKey();
				if(translations.containsKey(key)){
					VotingOrigin origin = translations.get(key);
					
					// Empty values are neither written nor counted. With three keys, one of them
					// already translated and overwrite off, the count is 2.
					if(! DataUtils.isAnyEmpty(origin.text)){
						merged++;
						
						if(txt_dstLang == null)
							txt.getText().addTranslation(new Text(origin.text, dstLang, origin.origin));
						else{
							txt_dstLang.setText(origin.text);
							txt_dstLang.setOrigin(origin.origin);
						}
					}
				}
			}
		}
		
		this.mergeProject(prj);
		return merged + " " + Ressources.resourceMap.getText("MSG_TRANSLATIONS_MERGED");
	}
	
	
	/** Imports all of the provided {@link NativeText} instances to database.
	 * If a prior project with the given name is found, the import is interpreted
	 * as an update call. If not, a new project is persisted.
	 * Note that {@link NativeText#isProcessed()} is a local flag that is
	 * used to mark the texts contained in the import data.
	 * 
	 * Thus, all NativeText instances that are not part of the import are set
	 * inactive to achieve a dataset that represents the import data.
	 * 
	 * @param prjname
	 * @param lb
	 * @param native_
	 */
	public final synchronized void importNativeTexts(String prjname, LineBuffer lb, LANGUAGE native_){
		// A null or empty buffer changes nothing, not even the active flags.
		if(lb != null && ! lb.isEmpty()){
			COMMITTYPE type = COMMITTYPE.MERGE;
			Project prj = this.findProject(prjname);
			if(prj == null){
				prj = new Project(prjname);
				type = COMMITTYPE.PERSIST;
			}
			
			prj.setNativeLanguage(native_);
			prj.setModified(new Date());
			List<NativeText> db_textlist = prj.getTextlist();

			// Populate NativeText list by translating new texts to complementary instances of NativeText
			lb.rewind();
			while(lb.hasNext()){
				// The split is at the first whitespace character. A line without any whitespace is
				// silently ignored here, unlike in importFromStream.
				String[] pair = lb.next().split("\\s", 2);
				
				if(pair.length == 2){
					String key = pair[0], value = pair[1];
					NativeText txt = new NativeText(key, new Text(value, native_));
					
					List<NativeText> textlist = prj.getTextlist();
					// Finding an existing text depends on NativeText.equals. A key repeated in the
					// buffer updates the entry added for its first occurrence.
					if(! textlist.contains(txt)){
						txt.setProject(prj);
						textlist.add(txt);
					}
					else textlist.get(textlist.indexOf(txt)).updateText(txt.getText());
					
					// Database aspect: Mark NativeText entry as 'not deletable' - merge value to database.
					NativeText processed = db_textlist.get(db_textlist.indexOf(txt));
					processed.markProcessed(true);
					processed.getText().setLanguage(native_);
				}
			}
			
			// Now, all NativeText entries are iterated through and reviewed regarding whether scheduled for deletion:
			// entities are not actually deleted but set to active flag = false.
			for(NativeText txt : db_textlist) txt.setActive(txt.isProcessed());
			
			// This commit calls merge or persist depending on whether the Project entity is
			// new to the database or already exists.
			this.commitProject(prj, type);
		}
	}

	/**
	 * Merges a given {@link NativeText} into the database.
	 * 
	 * @param native_source
	 */
	public final synchronized void saveNativeText(NativeText native_source){
		commitNativeText(native_source, COMMITTYPE.MERGE);
	}
	
	
	/**
	 * Persists a given {@link Project} using the {@link EntityManager#merge(Object)} method.<br>
	 * Note that this instance must already exist as an entry in the database. Nevertheless if the
	 * instance does not already exist, a coherent database entry will be created using the instance
	 * as a new type Object.
	 * 
	 * @param project
	 */
	private synchronized void mergeProject(Project project){
		commitProject(project, COMMITTYPE.MERGE);
	}
	
	public final synchronized void mergeTargetLanguage(TargetLanguage language){
		commitTargetLanguage(language, COMMITTYPE.MERGE);
	}
	
	
	/**
	 * Persists a given {@link Project} using a user defined method.<br>
	 * Note that this method will always run its own transaction.
	 * 
	 * @param type The {@link COMMITTYPE} operator you intend to use on the passed instance 
	 */
	private synchronized void commitProject(Project project, COMMITTYPE type){
		// Each commit uses its own EntityManager and transaction. Any type other than MERGE
		// persists.
		EntityManager em = f.createEntityManager();
		em.getTransaction().begin();
		
		switch(type){
		case MERGE:
			em.merge(project);
			break;
		default:
			em.persist(project);
		}
		em.getTransaction().commit();
		em.close();
	}
	
	private synchronized void commitNativeText(NativeText native_source, COMMITTYPE type){
		EntityManager em = f.createEntityManager();
		em.getTransaction().begin();
		
		switch(type){
		case MERGE:
			em.merge(native_source);
			break;
		default:
			em.persist(native_source);
		}
		em.getTransaction().commit();
		em.close();
	}
	
	
	/**
	 * Persists a given {@link TargetLanguage} using a user defined method.<br>
	 * Note that this method will always run its own transaction.
	 * 
	 * @param type The {@link COMMITTYPE} operator you intend to use on the passed instance 
	 */
	private synchronized void commitTargetLanguage(TargetLanguage target, COMMITTYPE type){
		EntityManager em = f.createEntityManager();
		em.getTransaction().begin();
		
		switch(type){
		case MERGE:
			em.merge(target);
			break;
		default:
			em.persist(target);
		}
		em.getTransaction().commit();
		em.close();
	}	
}
