/*
 * Exports question values as raw JSON. execute evaluates the two text expressions for the target
 * and resolves each token to a question. run builds one name/value entry per resolved question,
 * serializes the object and passes it to the compiler's resource access. execute must precede run,
 * which reads the context, the question list and both texts.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.json.JSonRawDataObject;
import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;

/**
 * stores a list of variables as raw json
 *
 */
final class JsonWriteCommand implements Action {

    private String targetFolder;
    private String targetName;
    private Token[] tokens;
    private SurveyScriptCompiler context;
    private BaseText targetPath;
    private BaseText targetFile;
    private List<Question> variables;

    JsonWriteCommand(String path, String name, Token[] cmd) {
        targetName = name;
        targetFolder = path;
        tokens = cmd;
    }

    @Override
    public final void run() {
        JSonRawDataObject obj = new JSonRawDataObject();
        for (Question var : variables) {
            DataEntity entry = new DataEntity();
            entry.setName(var.getName());
            entry.setValue(var.getValueString());
            obj.rvars.add(entry);
        }
        LineBuffer output = new LineBuffer();
        // The whole JSON string goes into the buffer as a single line.
        output.addLine(DataUtils.toJson(obj, true));
        RessourceAccess ui = context.getResourceAccess();
        // targetFile holds the expression built from targetFolder and targetPath the one built
        // from targetName; they are passed in this order, with UTF-8 as the encoding.
        ui.setLoginDetail(targetFile.toString(), targetPath.toString(), output, "UTF-8");
    }

    @Override
    public final void execute(SurveyScriptCompiler parser) {
        context = parser;
        // contains the file name
        targetPath = new TextExpression(null, targetName, context);
        targetPath.onLoad(context);
        // contains the target folder
        targetFile = new TextExpression(null, targetFolder, context);
        targetFile.onLoad(context);
        // determine the variables that need to be exported
        variables = new LinkedList<>();
        // Every token is looked up, and names that match no question are dropped silently.
        for (int i=0;i<tokens.length;i++) {
            Question v = context.getVariable(tokens[i].getText());
            if (v != null)
                variables.add(v);
        }
    }
}
