/*
 * Builds a PDF from a survey by filling a LaTeX template and running lualatex on it. writeTexFile
 * copies the template line by line into a new .tex file. A whole-line @questionnaire marker is
 * replaced by the caller's content, @question(name) and @screen(key) lines become LaTeX taken from
 * the compiler, and @insert(...) tags in other lines are expanded in place. compileToPdf then runs
 * lualatex, deletes the .tex, .log and .aux files and returns the PDF. toLatex turns HTML
 * fragments into LaTeX, writing characters outside a fixed whitelist as \symbol codes. The
 * directories and resource accessor are static and set by the constructor, so the most recently
 * built instance configures all of them.
 */
package quabedex.base;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.misc.DataUtils;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.StreamPrinter;

public final class LatexExporter
{

  /**
   * Static and overwritten by every constructor call; used for error logging while writing and
   * cleaning up files.
   */
  private static RessourceAccess ressourceAccessor;

  private static String templateRoot;

  private static String workingDir;

  private static String imageDir;

  /**
   * Characters copied unchanged into LaTeX; it is filled once in the static initializer, and any
   * other character becomes \symbol{code}.
   */
  private static Set<Character> allowedChars = new HashSet<>();

  public LatexExporter( final RessourceAccess ra,
    final String templatePath,
    final String tmpDir,
    final String imgDir )
  {
    ressourceAccessor = ra;
    templateRoot = templatePath;
    workingDir = tmpDir;
    imageDir = imgDir;
  }

  /**
   * Returns null when the survey name or content is empty, or when writing fails, in which case
   * the partial file is removed.
   */
  private synchronized File writeTexFile( final SurveyScriptCompiler compiler,
    final String surveyName,
    final List<String> content )
  {
    if (DataUtils.isAnyEmpty( surveyName )
      || (content == null)
      || content.isEmpty()) return (null);

    // A survey-specific template under templateRoot/surveyName/text is preferred; otherwise the
    // shared template under workingDir/tex is used.
    File inputFile = RessourceAccessImpl.joinPath( templateRoot,
      surveyName, "text", "template.tex" );
    if (!inputFile.exists())
    {
      inputFile = RessourceAccessImpl.joinPath( workingDir, "tex", "template.tex" );
    }

    File workFile = null;
    // The file is named after the current millisecond time, and the loop retries until it finds a
    // name that does not exist yet, so an existing .tex file is never overwritten.
    for (;;)
    {
      workFile = RessourceAccessImpl.joinPath( workingDir, "tex",
        String.valueOf( (new Date()).getTime() ) + ".tex" );
      if (workFile == null) continue;
      if (!workFile.exists()) break;
    }

    boolean success = true;
    BufferedReader reader = null;
    OutputStreamWriter writer = null;

    try
    {
      reader = FileUtils.openReader( inputFile );
      writer = new OutputStreamWriter( new FileOutputStream( workFile, false ), "UTF-8" );

      String line;
      while (null != (line = reader.readLine()))
      {
        // Markers are matched on the trimmed, lower-cased line. @questionnaire must fill the whole
        // line, while @question( and @screen( only need to start it. Every written line ends in
        // CRLF.
        final String marker = line.trim().toLowerCase();
        if (marker.equals( "@questionnaire" ))
        {
          for (String s : content)
          {
            writer.write( s + "\r\n" );
          }
        }
        else if (marker.startsWith( "@question(" ))
        {
          for (String s : content( line, compiler ))
          {
            writer.write( s + "\r\n" );
          }
        }
        else if (marker.startsWith( "@screen(" ))
        {
          for (String s : content2( line, compiler ))
          {
            writer.write( s + "\r\n" );
          }
        }
        else
        {
          line = expandInserts( line, compiler );
          writer.write( line + "\r\n" );
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      success = false;
    }
    finally
    {
      try
      {
        if (reader != null) reader.close();
        if (writer != null) writer.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    // A failed run always returns null; a leftover file that cannot be deleted is only logged.
    if (!success)
    {
      if (!workFile.exists() || workFile.delete())
      {
        workFile = null;
      }
      else
      {
        ressourceAccessor.logDetail( LOGLEVEL.ERROR, surveyName,
          "Couldn't delete file: " + workFile.getAbsolutePath() );
        workFile = null;
      }
    }

    return (workFile);
  }

  private static String expandInserts( final String line,
    final SurveyScriptCompiler compiler )
  {
    // The key cannot contain ")" because the capture stops at the first closing parenthesis.
    final Pattern pattern = Pattern.compile( "@insert\\(([^\\)]*)\\)" );
    final Matcher matcher = pattern.matcher( line );

    StringBuffer result = new StringBuffer( line.length() );

    while (matcher.find())
    {
      String key = matcher.group( 1 ).trim();
      String replacement = "???";
      Question question;

      if (key.endsWith( ".open" ))
      {
        question = compiler.getVariable( key );
        if (question != null)
        {
          replacement = toLatex( question.getText() );
        }
      }
      else
      {
        String[] tokens = key.split( "\\." );
        // Missing or non-numeric parts become null, and each case also checks tokens.length, so a
        // key needs exactly the right number of parts.
        final Integer arg1 = tryGetIntegerValue( tokens, 1 );
        final Integer arg2 = tryGetIntegerValue( tokens, 2 );
        final Integer arg3 = tryGetIntegerValue( tokens, 3 );
        final AbstractQuestion q = compiler.getQuestion( tokens[0] );
        if (q != null)
        {
          switch (q.getQuestionType())
          {
          case multiq:
            if ((tokens.length == 2) && (arg1 != null))
            {
              final boolean flag = (((MultiQuestion)q).containsValue(
                new NumericValue( arg1 ) ));
              replacement = String.format( "\\includegraphics[align=c,width=3mm]{%s}",
                checkboxImagePath( flag ) );
            }
            break;
          case multigridq:
            if ((tokens.length == 4) && (arg1 != null) && (arg2 != null) && (arg3 != null))
            {
              String name = String.format( "%s.%d.%d", tokens[0], arg1, arg2 );

              question = compiler.getVariable( name );
              if (question != null)
              {
                final boolean flag = question.matchesValue( new NumericValue( arg3 ) );
                replacement = String.format( "\\includegraphics[align=c,width=3mm]{%s}",
                  checkboxImagePath( flag ) );
              }
            }
            break;
          case singleq:
            if ((tokens.length == 2) && (arg1 != null))
            {
              final boolean flag = (((SingleQuestion2)q).cell.matchesValue(
                new NumericValue( arg1 ) ));
              replacement = String.format( "\\includegraphics[align=c,width=3mm]{%s}",
                radioImagePath( flag ) );
            }
            break;
          case singlegridq:
            if ((tokens.length == 4) && (arg1 != null) && (arg2 != null) && (arg3 != null))
            {
              String name = String.format( "%s.%d.%d", tokens[0], arg1, arg2 );
              question = compiler.getVariable( name );
              if (question != null)
              {
                final boolean flag = question.matchesValue( new NumericValue( arg3 ) );
                replacement = String.format( "\\includegraphics[align=c,width=3mm]{%s}",
                  radioImagePath( flag ) );
              }
            }
            break;
          case openq:
            if (tokens.length == 1)
            {
              replacement = toLatex( ((OpenQuestion)q).getValueText() );
            }
            break;
          case numq:
            if ((tokens.length == 2) && (arg1 != null))
            {
              question = compiler.getVariable( String.format( "%s.%d", tokens[0], arg1 ) );
              if (question != null)
              {
                // A found variable with no value inserts an empty string rather than "???".
                replacement = "";
                NumericValue value = question.getValue();
                if (value.isSet())
                {
                  // The value label for arg1 supplies the number format. Without one, the raw
                  // double is printed. A value equal to the format's special value is replaced by
                  // the compiler's label text.
                  GridItem item = ((NumDatalistQuestion)q).getLabels().getValueLabels().get( arg1 );
                  replacement = String.valueOf( value.value );

                  if (item != null)
                  {
                    NumFormat fmt = item.getNumFormat();
                    replacement = fmt.getFormat().format( value.value );

                    if (fmt.hasSpecial())
                    {
                      double d = fmt.getSpecialValue();
                      if (value.value == d)
                      {
                        replacement = toLatex( compiler.getLabelText() );
                      }
                    }
                  }
                }
              }
            }
            break;
          default:
            break;
          }
        }
      }

      // Backslashes and dollar signs, common in LaTeX, would otherwise be read by
      // appendReplacement as escapes or group references.
      replacement = Matcher.quoteReplacement( replacement );
      matcher.appendReplacement( result, replacement );
    }

    matcher.appendTail( result );
    return (result.toString());
  }

  // null if the token is missing or not a number
  private static Integer tryGetIntegerValue( final String[] tokens, final int index )
  {
    try
    {
      return (Integer.parseInt( tokens[index] ));
    }
    catch (Exception e)
    {
      return (null);
    }
  }

  private static List<String> content2( final String line,
    final SurveyScriptCompiler compiler )
  {
    final Pattern pattern = Pattern.compile( "@screen\\(([^\\)]*)\\)" );
    final Matcher matcher = pattern.matcher( line );
    final List<String> rc = new LinkedList<>();

    if (matcher.find())
    {
      String key = matcher.group( 1 ).trim();
      QScreen screen = compiler.getScreen( key );
      if (screen != null)
      {
        rc.addAll( screen.toLatex() );
      }
    }

    if (rc.isEmpty())
    {
      rc.add( "???" );
    }

    return (rc);
  }

  private List<String> content( final String line, final SurveyScriptCompiler compiler )
  {
    final Pattern pattern = Pattern.compile( "@question\\(([^\\)]*)\\)" );
    final Matcher matcher = pattern.matcher( line );
    final List<String> rc = new LinkedList<>();

    if (matcher.find())
    {
      final String name = matcher.group( 1 ).trim();
      final AbstractQuestion q = compiler.getQuestion( name );
      if (q != null)
      {
        rc.addAll( q.toLatexLines() );
      }
    }

    if (rc.isEmpty())
    {
      rc.add( "???" );
    }

    return (rc);
  }

  /**
   * Returns the PDF only when lualatex exits with 0 within its time limit. The intermediate files
   * are deleted either way, and a failed delete is only logged.
   */
  public final File compileToPdf(
    final SurveyScriptCompiler compiler,
    final String surveyName, final List<String> content )
  {
    final File texFile = writeTexFile( compiler, surveyName, content );
    if (texFile == null) return (null);

    // The sibling names are made by swapping the trailing ".tex", so "123.tex" gives "123.pdf",
    // "123.log" and "123.aux" in the same folder.
    final File pdfFile = new File( texFile.getAbsolutePath().replaceAll( "\\.tex$", ".pdf" ) );
    final File logFile = new File( texFile.getAbsolutePath().replaceAll( "\\.tex$", ".log" ) );
    final File auxFile = new File( texFile.getAbsolutePath().replaceAll( "\\.tex$", ".aux" ) );

    final boolean success = runLualatex( texFile, texFile.getParentFile() );

    if (texFile.exists())
    {
      if (!texFile.delete())
        ressourceAccessor.logDetail( LOGLEVEL.ERROR, surveyName,
          "Couldn't delete file: " + texFile.getAbsolutePath() );
    }

    if (logFile.exists())
    {
      if (!logFile.delete())
        ressourceAccessor.logDetail( LOGLEVEL.ERROR, surveyName,
          "Couldn't delete file: " + logFile.getAbsolutePath() );
    }

    if (auxFile.exists())
    {
      if (!auxFile.delete())
        ressourceAccessor.logDetail( LOGLEVEL.ERROR, surveyName,
          "Couldn't delete file: " + auxFile.getAbsolutePath() );
    }

    if (!success) return (null);

    return (pdfFile);
  }

  /**
   * Returns false when the .tex file is missing, the output folder cannot be created, the process
   * cannot start, it runs longer than 45 seconds, or it exits with a non-zero code.
   */
  private static boolean runLualatex( final File texFile, final File outDir )
  {
    if ((texFile == null) || (outDir == null) || !texFile.exists()) return (false);

    if (!outDir.exists())
    {
      if (!outDir.mkdirs()) return (false);
    }

    try
    {
      final ProcessBuilder pb = new ProcessBuilder(
        "lualatex", texFile.getAbsolutePath(),
        "-output-directory=" + outDir.getAbsolutePath(),
        "-interaction=batchmode" );

      pb.directory( outDir );

      final Process process = pb.start();
      // Both output streams are drained on their own threads so a full pipe cannot block the child
      // process before waitFor returns.
      new StreamPrinter( process.getErrorStream(), "ERROR" ).start();
      new StreamPrinter( process.getInputStream(), "OUTPUT" ).start();

      if (!process.waitFor( 45, TimeUnit.SECONDS ))
      {
        process.destroy();
        return (false);
      }

      return (process.exitValue() == 0);
    }
    catch (Exception e)
    {
      return (false);
    }
  }

  public static String toLatex( final String html )
  {
    return (toLatexLines( html, false ));
  }

  /**
   * Empty input gives "". Each top-level node of the parsed body is converted in turn, and
   * lineBreak decides how <br> is rendered.
   */
  public static String toLatexLines( final String html, final boolean lineBreak )
  {
    if (DataUtils.isAnyEmpty( html )) return ("");

    final Document document = Jsoup.parseBodyFragment( html );
    document.outputSettings().charset( "UTF-8" );
    document.outputSettings().escapeMode( Entities.EscapeMode.xhtml );
    final Element body = document.body();

    final StringBuilder sb = new StringBuilder();
    for (Node n : body.childNodes())
    {
      sb.append( nodeToLatex( n, lineBreak, false ) );
    }

    String rc = sb.toString();

    // drop a leading line feed
    final String starter = "\\symbol{10}";
    if (rc.startsWith( starter ))
    {
      rc = rc.substring( starter.length() );
    }

    return (rc);
  }

  private static String nodeToLatex( final Node node,
    final boolean lineBreak, final boolean inFormat )
  {
    if (node == null) return ("");
    if (node instanceof TextNode)
    {
      // outerHtml re-escapes the text, so the five XHTML entities are turned back into characters
      // before each character is filtered once, for example "&" becomes \symbol{38}.
      final String html = node.outerHtml().
        replaceAll( "&lt;", "<" ).
        replaceAll( "&gt;", ">" ).
        replaceAll( "&amp;", "&" ).
        replaceAll( "&quot;", "\"" ).
        replaceAll( "&apos;", "'" );

      if (DataUtils.isAnyEmpty( html )) return ("");

      final StringBuilder sb = new StringBuilder();
      for (char c : html.toCharArray())
      {
        if (allowedChars.contains( c )) sb.append( c );
        else
        {
          sb.append( String.format( "\\symbol{%d}", (int)c ) );
        }
      }

      return (sb.toString());
    }

    String name = node.nodeName();
    final boolean bold = name.equals( "b" ) || name.equals( "strong" ) || name.equals( "emph" );
    final boolean underline = name.equals( "i" ) || name.equals( "u" );

    final StringBuilder sb = new StringBuilder();
    for (Node child : node.childNodes())
    {
      // Child nodes carrying a pdfIgnore attribute are left out of the output.
      if (child.hasAttr( "pdfIgnore" )) continue;
      sb.append( nodeToLatex( child, lineBreak, bold || underline ) );
    }

    if (bold && !inFormat)
    {
      return (String.format( "\\hl{%s}", sb.toString() ));
    }

    if (underline && !inFormat)
    {
      return (String.format( "\\ul{%s}", sb.toString() ));
    }

    if (name.equals( "br" ))
    {
      // \mbox{} gives the break an empty box to end; lineBreak picks \\ instead of \newline.
      if (lineBreak) return ("\\mbox{}\\\\ ");
      return ("\\mbox{}\\newline ");
    }

    if (name.equals( "img" ))
    {
      // The src attribute is resolved under imageDir, and the width defaults to 5 mm unless
      // pdfSize holds an integer.
      File f = RessourceAccessImpl.joinPath( imageDir, node.attr( "src" ) );
      int size = 5;
      try
      {
        try
        {
          size = Integer.parseInt( node.attr( "pdfSize" ) );
        }
        catch (NumberFormatException e)
        {
          // NOP -> no size provided
        }
        // Images that resolve outside imageDir produce nothing.
        if (!isInsideDir( new File( (imageDir == null) ? "" : imageDir ), f )) return ("");
        String path = f.getAbsolutePath().replaceAll( "\\\\", "/" );
        // A path with no dot makes substring(-1) throw, which the catch turns into "". The base
        // name goes in its own braces so that only the final extension is read as the file type.
        String extension = path.substring( path.lastIndexOf( "." ) );

        String base = path.substring( 0, path.length() - extension.length() );
        return (String.format( "\\includegraphics[align=c,width=%dmm]{{%s}%s}", size, base, extension ));
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return ("");
      }
    }

    return (sb.toString());
  }

  /**
   * Canonical paths resolve "..", and the added separator keeps "/data/img2/x.png" from matching
   * the folder "/data/img".
   */
  private static boolean isInsideDir( final File dir, final File file ) throws IOException
  {
    final String dirPath = dir.getCanonicalPath();
    final String prefix = dirPath.endsWith( File.separator ) ? dirPath : dirPath + File.separator;
    return (file.getCanonicalPath().startsWith( prefix ));
  }

  /**
   * Relative image path for a radio button, using the checked variant when selected.
   */
  public static String radioImagePath( final boolean selected )
  {
    String filename = "rb.png";
    if (selected)
    {
      filename = "rbc.png";
    }

    return ("img/" + filename);
  }

  /**
   * Relative image path for a checkbox, using the checked variant when selected.
   */
  public static String checkboxImagePath( final boolean selected )
  {
    String filename = "cb.png";
    if (selected)
    {
      filename = "cbc.png";
    }

    return ("img/" + filename);
  }

  /**
   * The whitelist holds the digits, ASCII letters, space, the six punctuation marks : ; . , ! ?,
   * both round brackets, and the German umlauts plus sharp s. Every other character, such as
   * hyphens, quotes or newlines, is written as \symbol{code}.
   */
  static
  {
    allowedChars.add( '0' );
    allowedChars.add( '1' );
    allowedChars.add( '2' );
    allowedChars.add( '3' );
    allowedChars.add( '4' );
    allowedChars.add( '5' );
    allowedChars.add( '6' );
    allowedChars.add( '7' );
    allowedChars.add( '8' );
    allowedChars.add( '9' );

    allowedChars.add( 'a' );
    allowedChars.add( 'b' );
    allowedChars.add( 'c' );
    allowedChars.add( 'd' );
    allowedChars.add( 'e' );
    allowedChars.add( 'f' );
    allowedChars.add( 'g' );
    allowedChars.add( 'h' );
    allowedChars.add( 'i' );
    allowedChars.add( 'j' );
    allowedChars.add( 'k' );
    allowedChars.add( 'l' );
    allowedChars.add( 'm' );
    allowedChars.add( 'n' );
    allowedChars.add( 'o' );
    allowedChars.add( 'p' );
    allowedChars.add( 'q' );
    allowedChars.add( 'r' );
    allowedChars.add( 's' );
    allowedChars.add( 't' );
    allowedChars.add( 'u' );
    allowedChars.add( 'v' );
    allowedChars.add( 'w' );
    allowedChars.add( 'x' );
    allowedChars.add( 'y' );
    allowedChars.add( 'z' );

    allowedChars.add( 'A' );
    allowedChars.add( 'B' );
    allowedChars.add( 'C' );
    allowedChars.add( 'D' );
    allowedChars.add( 'E' );
    allowedChars.add( 'F' );
    allowedChars.add( 'G' );
    allowedChars.add( 'H' );
    allowedChars.add( 'I' );
    allowedChars.add( 'J' );
    allowedChars.add( 'K' );
    allowedChars.add( 'L' );
    allowedChars.add( 'M' );
    allowedChars.add( 'N' );
    allowedChars.add( 'O' );
    allowedChars.add( 'P' );
    allowedChars.add( 'Q' );
    allowedChars.add( 'R' );
    allowedChars.add( 'S' );
    allowedChars.add( 'T' );
    allowedChars.add( 'U' );
    allowedChars.add( 'V' );
    allowedChars.add( 'W' );
    allowedChars.add( 'X' );
    allowedChars.add( 'Y' );
    allowedChars.add( 'Z' );

    allowedChars.add( ' ' );
    allowedChars.add( ':' );
    allowedChars.add( ';' );
    allowedChars.add( '.' );
    allowedChars.add( ',' );
    allowedChars.add( '!' );
    allowedChars.add( '?' );
    allowedChars.add( '(' );
    allowedChars.add( ')' );

    allowedChars.add( '\u00e4' );
    allowedChars.add( '\u00f6' );
    allowedChars.add( '\u00fc' );
    allowedChars.add( '\u00c4' );
    allowedChars.add( '\u00d6' );
    allowedChars.add( '\u00dc' );
    allowedChars.add( '\u00df' );
  }

}
