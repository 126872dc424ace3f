package quabedex.base.json.model;

import de.jalvivan.q.translation.model.LANGUAGE;
import de.jalvivan.q.translation.model.NativeText;
import de.jalvivan.q.translation.model.Text;

/**
 * A native text together with its translation into the target language.
 */
public class TranslationSaved
{
 private static final long serialVersionUID = 4722769355746021152L;
 
 private NativeText nativeText;
 private Text targetText;

 /**
  * nativeText is assigned before findTranslation is called on it, so a null text fails here with a
  * NullPointerException.
  */
 public TranslationSaved(NativeText text, LANGUAGE targetLanguage)
 {
  super();
  this.nativeText=text;
  this.targetText = nativeText.getText().findTranslation(targetLanguage);
  
 }
 
} //TranslationSaved
