/*
 * Compiles an aesEncrypt statement in two phases. execute splits the parameter tokens with
 * Token.split(params, 7), resolves each of the two groups to a variable, and keeps them only if
 * both are text elements. run later replaces the first element's text with its encryption under
 * the Base64-decoded key held in the second.
 */
package quabedex.base;

import java.util.List;

import org.apache.commons.codec.binary.Base64;

import quabedex.base.misc.AesCipher;
import quabedex.base.tokenizer.Token;

final class AesEncryptStatement implements Action
{
   private Token[] params;
   private TextElement targetElement;
   private TextElement keyElement;
   
   AesEncryptStatement(Token[] params)
   {
       this.params = params;
   }
   
   @Override
   public final void execute(SurveyScriptCompiler compiler)
   {
       MessageReporter window = compiler.getLogger();
       List<Token[]> plist = Token.split(params, 7);
       // Anything but exactly two parameter groups is reported and leaves both fields null.
       if (plist.size() != 2)
       {
           window.reportDebugError("aesEncrypt: " + Ressources.resourceMap.getText("ERR_SC_MISS_PARAM"));
           return;
       }
               
       Variable m = AesDecryptAction.compileTokens(plist.get(0), compiler);
       Variable k = AesDecryptAction.compileTokens(plist.get(1), compiler);
       if (!(m instanceof TextElement && k instanceof TextElement))
       {
           window.reportDebugError("Bad syntax: aesEncrypt(TEXTELEMENT, TEXTELEMENT)");
           return;
       }
       
       targetElement = (TextElement) m;
       keyElement = (TextElement) k;
   }
   
   @Override
   public final void run()
   {
       // targetElement stays null whenever execute rejected the parameters, so run does nothing in
       // that case.
       if (targetElement == null)
           return;
       
       try
       {
           byte[] key = Base64.decodeBase64(keyElement.getText());
           String out = AesCipher.encryptCbc(targetElement.getText(), key);
           targetElement.setText(out);
       }
       catch (Exception ex)
       {
           ex.printStackTrace();
           // On any failure, for example a key that does not decode to a usable AES key, the
           // target text is cleared.
           targetElement.setText("");
       }
   }

}
