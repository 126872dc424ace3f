/*
 * Writes a fresh random AES key into a text element at run time. execute resolves the single
 * argument to a text element while the script is compiled, and each call to run then stores a new
 * key there. run does nothing if execute failed or was never called.
 */
package quabedex.base;

import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;

import quabedex.base.tokenizer.Token;

/**
 * aesRandomKey(TEXTELEMENT): stores a new random 256 bit AES key, base64 encoded, in the text element
 * (to be used with aesEncrypt)
 */
final class AesRandomKeyAction implements Action
{
   private static final SecureRandom RANDOM = new SecureRandom();

   private Token[] params;
   private TextElement keyElement;

   AesRandomKeyAction(Token[] params)
   {
       this.params = params;
   }

   @Override
   public final void execute(SurveyScriptCompiler compiler)
   {
       Variable k = AesDecryptAction.compileTokens(params, compiler);
       if (!(k instanceof TextElement))
       {
           compiler.getLogger().reportDebugError("Bad syntax: aesRandomKey(TEXTELEMENT)");
           return;
       }
       keyElement = (TextElement) k;
   }

   @Override
   public final void run()
   {
       if (keyElement == null)
           return;

       // 32 bytes give a 256 bit key, and Base64 turns them into a 44 character string.
       byte[] key = new byte[32];
       RANDOM.nextBytes(key);
       keyElement.setText(Base64.encodeBase64String(key));
   }
}
