package quabedex.base;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.LexerState;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenBuilder;
import quabedex.base.tokenizer.TokenList;
import quabedex.base.tokenizer.TokenizerException;

/**
 * 
 * Line source that handles the directives <b>#macro</b>,
 * <b>#include</b>, <b>#includeifexists</b>, <b>#domacro</b>
 * and macro calls (<b>&amp;name</b>) while reading lines.
 *  
 */
class BaseBlock extends TextSource2 implements TokenProvider {
    
    /** name of the source, used in messages */
    private String sourceName;
    
    /** base path used to look up include files */
    private String basePath;
    
    /** lines of this block */
    protected LineBuffer lines;
    
    /** reference to the file access object */
    private RessourceAccess resources;
    
    /** reference to the MessageReporter */
    private MessageReporter reporter;
    
    /** all defined macros */
    private TemplateData macros;
    
    /** for recursive include file reads */
    private Stack<TextSource2> includeStack;
    
    /** parameter substitutions applied to each line */
    protected ReplaceParameters macroContext;
    
    /** tokenizer state holding the current line number */
    private LexerState lexer;

    /* statements of the preprocessed lines, read on demand */
    private TokenBuilder statements;

    /**
     * Creates a block reading the given lines.
     * 
     * @param qdl_ <c>LineBuffer</c> containing the lines
     * @param filename name of the source
     * @param basepath base path for include files
     * @param source_ {@link RessourceAccess} for opening implicitly referenced objects
     * @param reporter_ {@link MessageReporter} for errors, warnings and debugging messages
     * @param macros_ <c>TemplateData</c> containing all defined macros
     * @param rp <b>{@link ReplaceParameters}</b> substitutions 
     * 
     */
    BaseBlock(final String filename,
                          final LineBuffer qdl_,
                          final String basepath,
                          final RessourceAccess source_,
                          final MessageReporter reporter_,
                          final TemplateData macros_,
                          final ReplaceParameters rp) {
    
        super();
        
        this.sourceName = filename;
        this.lines = qdl_;
        this.lines.rewind();
        
        this.basePath = basepath;
        this.resources = source_;
        this.reporter = reporter_;
        this.macros = macros_;
        this.includeStack = new Stack<TextSource2>();
        this.macroContext = rp;
        
        this.lexer = new LexerState();
    }
    
    /**
     * Creates a block without lines and without substitutions.
     * 
     * @param filename_ name of the source
     * @param basepath base path for include files
     * @param source_ {@link RessourceAccess} for opening implicitly referenced objects
     * @param reporter_ {@link MessageReporter} for errors, warnings and debugging messages
     * @param macros_ <c>TemplateData</c> containing all defined macros
     */
    BaseBlock(final String filename_,
                          final String basepath,
                          final RessourceAccess source_,
                          final MessageReporter reporter_,
                          final TemplateData macros_) {
        
        super();
        
        this.sourceName = filename_;
        this.lines = null;
        
        this.basePath = basepath;
        this.resources = source_;
        this.reporter = reporter_;
        this.macros = macros_;
        this.includeStack    = new Stack<TextSource2>();
        this.macroContext = null;
        
        this.lexer = new LexerState();
    }

    /**
     * Reads the next line, taking lines of pending includes and
     * macro calls first.
     * <p>
     * Directive lines define macros or push includes and macro
     * calls onto the includeStack; they return no line of their own.
     * </p>
     * <code>
     * &lt;#macro name params&gt;
     * &lt;#include "filename"&gt;
     * &lt;#includeIfExists "filename"&gt;
     * &lt;#domacro name values&gt;
     * &lt;&amp;name&gt;
     * </code>
     * 
     * @return next line, <c>null</c> if there is none left
     * 
     * @see #expandMacroCall(String) expandMacroCall
     * 
     */
    /**
     * Statements of this block: the lines returned by {@link #read()}, tokenized
     */
    private TokenBuilder statements() {
        if (this.statements == null) {
            this.statements = new TokenBuilder(this, null); // read() counts the lines in this.lexer
        }
        return this.statements;
    }

    /**
     * Hand out the last statement once more with the next call of {@link #nextToken()}
     */
    @Override
    public final void reset() {
        statements().reset();
    }

    @Override
    public final TokenList nextToken() throws IOException, TokenizerException {
        return statements().nextToken();
    }

    @Override
    public final boolean hasNext() {
        return statements().hasNext();
    }

    @Override
    public final String read() throws IOException, TokenizerException {
        
        String newLine = null;
        
        TextSource2 ts;

        while (true) {
            
            // lines of pending includes and macro calls come first
            if (!this.includeStack.isEmpty()) {
                
                ts = this.includeStack.peek();

                newLine = ts.read();
                if (newLine == null) {
                    
                    this.includeStack.pop();
                    continue;
                }
            }

            // read another line from data lines, if nothing else
            if (newLine == null && this.lines.hasNext()) {

                newLine = lines.next();
                this.lexer.nextLine();

                if (macroContext != null) {
                    newLine = macroContext.substitute(newLine);
                }

                final String qline = newLine.trim();
                final int inlLen = qline.length();
                
                instruction_search: {
                    if (inlLen > 2) {
                        
                        if (inlLen > 6 
                                && qline.substring(0, 6)
                                        .equalsIgnoreCase("#macro")) {

                            boolean lf_macroCreated = false;
                            
                            if (qline.length() > 7) {
                                
                                String macroName;
                                String[] tokens;
                                
                                String[] qMacroParams = null;

                                final String nameAndParams = qline.substring(6).trim();
                                tokens = nameAndParams.split("\\s", 2);
                                macroName = tokens[0];
                                
                                if (tokens.length == 2) {
                                    qMacroParams = tokens[1].split("\\s");
                                }
                                
                                // macro definitions must be unique
                                if (!this.macros.contains(macroName)) {
                                    MacroDefinition macro;

                                    macro = new MacroDefinition(macroName,
                                                                macroName,
                                                                qMacroParams,
                                                                this.lines, 
                                                                this.basePath,
                                                                this.resources,
                                                                this.reporter,
                                                                this.macros);
                                    this.macros.add(macro);
                                    // forward tokenizer after macro definition
                                    int jt = macro.lines.count();
                                    for (int i = 0; i <= jt; i++) {
                                        this.lexer.nextLine();
                                    }
                                    lf_macroCreated = true;
                                    
                                } else {
                                    
                                    reporter.reportErrorAt("duplicate macro definition: " + qline,
                                                                    sourceName,
                                                                    lexer.lineNumber);
                                }
                            }
                            
                            /* the macro name has not been specified at all */
                            if (!lf_macroCreated) {
                                
                                reporter.reportErrorAt("invalid macro definition: " + qline, 
                                                                sourceName, 
                                                                lexer.lineNumber);
                            }
                            newLine = null;
                            break instruction_search;
                        }
                        
                        if (inlLen > 8) {

                            boolean includeifexist = false;
                            
                            /* "#includeifexists" can be literally compared since
                             * it does not contain any whitespace
                             */
                            if (inlLen > 16 
                                    && qline.substring(0, 16)
                                                .equalsIgnoreCase("#includeifexists")) {
                                includeifexist = true;
                            }
                            
                            /* "#include" can be literally compared since it does not
                             * contain any whitespace
                             */
                            if (includeifexist 
                                    || qline.substring(0, 8)
                                                .equalsIgnoreCase("#include")) {
                                
                                TokenBuilder tokenizer;
                                tokenizer = new TokenBuilder(qline, lexer);
                                
                                // get filename from parser/lexer
                                Token[] tokens = tokenizer.getTokens();
                                String sourceFile = tokens[1].getText();

                                LineBuffer includedLines = null;
                                includedLines = resources.findLogin(this.basePath, sourceFile);

                                if (includedLines == null) {
                                    
                                    String msg = "Include file not found: " + sourceFile;
                                    
                                    if (includeifexist) {
                                        
                                        reporter.reportWarningAt(msg, 
                                                                          sourceName, 
                                                                          lexer.lineNumber);
                                    } else {
                                        
                                        reporter.reportErrorAt(msg, 
                                                                        sourceName, 
                                                                        lexer.lineNumber);
                                        
                                    }
                                    
                                } else {
                                    
                                    ReplaceParameters rp = new ReplaceParameters(this.macroContext);
                                    
                                    if (tokenizer.hasNext()) {
                                        
                                        rp.parse(tokenizer, this.reporter); // if there are some
                                    } 
                                    BaseBlock _newbb = new BaseBlock(sourceFile,
                                                             includedLines,
                                                             this.basePath,
                                                             this.resources,
                                                             this.reporter,
                                                             this.macros,
                                                             rp);
                                    this.includeStack.push(_newbb);
                                }
                                
                                newLine = null;
                                break instruction_search;
                            } // end of #include handling                        
                            
                            
                            /* directive #DOMACRO */
                            if (qline.substring(0, 8)
                                    .equalsIgnoreCase("#domacro")) {
                                
                                LineBuffer qdl = new LineBuffer();
                                List<String> sg = expandMacroCall(qline.substring(8));
                                
                                for (String s: sg) {
                                    
                                    qdl.addLine(s);
                                }                            
                                    
                                // push the generated macro calls, if any
                                if (!qdl.isEmpty()) {
                                    
                                    BaseBlock mb = new BaseBlock(this.sourceName,
                                            qdl, this.basePath, this.resources, this.reporter, this.macros,
                                            new ReplaceParameters(this.macroContext));
                                    this.includeStack.push(mb);
                                }
                                newLine = null;
                                break instruction_search;
                            } // end of #DOMACRO handling
                        
                        } // end of handling for includes and DoMacro

                        /* if we reach here, the line does not contain a keyword
                         * and may be a macro call */
                        String mName = null;
                        MacroDefinition macro;
                        
                        if (qline.charAt(0) == '&') {
                            
                            TokenBuilder tokenizer;
                            tokenizer = new TokenBuilder(qline, lexer);
                            
                            // get macro name from parser/lexer
                            Token[] tokens = tokenizer.getTokens();
                            mName = tokens[0].getText().substring(1);

                            macro = (MacroDefinition) this.macros.get(mName);
                            if (macro != null) {
                            
                                if (tokenizer.hasNext()) {
                                    ReplaceParameters rp = new ReplaceParameters(this.macroContext);
                                    rp.parse(tokenizer, this.reporter); // if there are some
                                    macro.setOwner(rp);
                                } else {
                                    macro.setOwner(this.macroContext);
                                }
                                // rewind, if it is a macro being copied repeatedly
                                if (macro.lines != null) {
                                    final BaseBlock block = macro;
                                    block.lines.rewind();
                                    block.lexer.lineNumber = 0;
                                }
                                this.includeStack.push(macro);
                                newLine = null;
                            }
                        }
                    }
                }
                
                // directive lines are skipped
                if (newLine == null) {
                    
                    continue;
                }
            }
            
            return newLine;
        }
    }

    /**
     * Turns the arguments of a <b>#domacro</b> line into
     * one macro call per value of the first parameter.
     * 
     * @return individual macro calls as List of Strings
     * @param macroline line to be translated into macro calls
     * 
     */
    private List<String> expandMacroCall(String macroline) {
        
        List<String> sg = new LinkedList<String>();
        String[] entry = null;
        
        if (DataUtils.isAnyEmpty(new String[] {macroline})) {
            
            entry = new String[] {};
        } else {
            
            entry = macroline.trim().split("\\s", 2);
        }

        
        if (entry.length < 2) {

            reporter.reportDebugError(String.format("#DOMACRO missing parameters [%s:%d]",
                                                  this.sourceName,
                                                  this.lexer.lineNumber));
            return sg;   
        }
        
        MacroDefinition macro = (MacroDefinition) this.macros.get(entry[0]);

        if (macro == null) {
            
            reporter.reportDebugError(String.format("#DOMACRO first param invalid or macro unknown [%s:%d]",
                                                  this.sourceName,
                                                  this.lexer.lineNumber));
            return sg;   
        }
        
        String[] names = macro.getBody();
        if (names == null || names.length == 0) {
            
            reporter.reportDebugError(String.format("#DOMACRO placeholder names at macro %s required [%s:%d]",
                                                  macro.getName(),
                                                  this.sourceName,
                                                  this.lexer.lineNumber));
            return sg;   
        }
        
        final List<String> pvals = AesDecryptAction.expandRanges(entry[1].split(";", 2)[0],true);
        List<String> npvals = new LinkedList<String>();
        
        if (entry[1].split(";", 2).length == 2) {
            
            final String[] tokens = entry[1].split(";", 2);
            entry = tokens;
            npvals = AesDecryptAction.expandRanges(entry[1],false);
        }

        StringBuilder sb;

        for (String pval: pvals) {
            
            sb = new StringBuilder();
            sb.append(String.format("&%s;%s=\"%s\";", 
                    macro.getName(),
                    names[0],
                    DataUtils.escapeQuotes(pval)));
            
            for (int i = 1; i<names.length; i++) {
                
                if (npvals.size() < i) {

                    break;
                }
                entry[1] = npvals.get(i-1);
                sb.append(String.format("%s=\"%s\";", names[i], DataUtils.escapeQuotes(entry[1])));
            }
            sg.add(sb.toString());
        }
        
        return sg;
    }

}
