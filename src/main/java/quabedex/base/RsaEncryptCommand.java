/*
 * Encrypts a text element in place with RSA, using the public exponent and modulus held in two
 * other text elements. execute splits the arguments into exactly three parts, compiles each one
 * and keeps them only if all three are text elements. run then parses exponent and modulus as
 * decimal integers and overwrites the first element with the result.
 */
package quabedex.base;

import java.math.BigInteger;
import java.util.List;

import quabedex.base.misc.AesCipher;
import quabedex.base.tokenizer.Token;

final class RsaEncryptCommand implements Action {

  private Token[] arguments;

  private TextElement plainText;
  private TextElement exponent;
  private TextElement modulus;

  private MessageReporter reporter;

  RsaEncryptCommand(Token[] tokens) {
    this.arguments = tokens;
  }

  @Override
  public final void execute(SurveyScriptCompiler compiler) {
    MessageReporter reporter = compiler.getLogger();
    this.reporter = reporter;

    List<Token[]> arg = Token.split(arguments, 7);
    if (arg.size() != 3) {
      reporter.reportDebugError("rsaEncrypt: " + Ressources.resourceMap.get("ERR_SC_MISS_PARAM"));
      return;
    }

    Variable v1 = AesDecryptAction.compileTokens(arg.get(0), compiler);
    Variable v2 = AesDecryptAction.compileTokens(arg.get(1), compiler);
    Variable v3 = AesDecryptAction.compileTokens(arg.get(2), compiler);

    if (!(v1 instanceof TextElement && v2 instanceof TextElement && v3 instanceof TextElement)) {
      reporter.reportDebugError("Bad syntax: rsaEncrypt(TEXTELEMENT, TEXTELEMENT, TEXTELEMENT)");
      return;
    }

    plainText = (TextElement) v1;
    exponent = (TextElement) v2;
    modulus = (TextElement) v3;
  }

  @Override
  public final void run() {

    // This stays null when execute rejected the arguments or never ran, so run does nothing.
    if (plainText == null)
      return;

    try {
      BigInteger e = new BigInteger(exponent.getText());
      BigInteger n = new BigInteger(modulus.getText());

      String dec = AesCipher.encryptRsa(plainText.getText(), e, n);

      plainText.setText(dec);

    } catch (Exception e) {
      // On any failure, such as a non-numeric exponent, the plain text is cleared rather than left
      // unencrypted.
      e.printStackTrace();
      plainText.setText("");
      reporter.reportDebugError("rsaEncrypt: " + e.getMessage());
    }
  }

}
