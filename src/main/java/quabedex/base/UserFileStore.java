/*
 * Keeps login accounts in users.lst under a base path, one account per line. Lines are read
 * through LineBuffer and parsed by LoginID, or, in checkLogin, by TokenBuilder statements. Every
 * public method is synchronized on the store, so within one instance lookups do not interleave
 * with the read-copy-rewrite done by addUser and deleteUser. Exceptions are caught and logged
 * through the RessourceAccess; callers get null, an empty or partial list, or a localized message
 * instead. A missing file counts as no users; addUser then writes a file holding only the new
 * account.
 */
package quabedex.base;

import java.io.File;
import java.util.LinkedList;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.USERROLE;
import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenBuilder;

final class UserFileStore {
    private String basePath;
    private RessourceAccess log;

    UserFileStore(String path, RessourceAccessImpl ra) {
        basePath = path;
        // The constructor takes a RessourceAccessImpl, but only the RessourceAccess logging method
        // is used.
        log = ra;
    }

    public synchronized final LinkedList<LoginID> listUsers() {
        // Lines become LoginID objects in file order; if an exception occurs partway, the users
        // read so far are returned.
        LinkedList<LoginID> rc = new LinkedList<>();
        String fname = basePath + "/users.lst";
        try {
            File file = new File(fname);
            if (file.exists()) {
                LineBuffer inp = new LineBuffer();
                inp.loadFile(fname, null);
                inp.rewind();
                while (inp.hasNext()) {
                    rc.add(new LoginID(inp.next()));
                }
            }

        } catch (Exception ex) {
            log.logMessage(LOGLEVEL.ERROR, "Error retrieving user list " + ex.getMessage());
            ex.printStackTrace();
        }
        return rc;
    }

    public synchronized final LoginID findLoginByApiKey(String apiKey) {
        // The private method it calls is synchronized too; the lock is already held here.
        return getLoginByApiKey(apiKey);
    }

    public synchronized final LoginID checkLogin(String company, String name, String password, boolean decrypted) {
        // Scans every line and keeps the last one whose company, name and password all match and
        // which has an id; returns null when none does.
        LoginID rc = null;
        String fname;
        try {
            fname = basePath + "/users.lst";
            File file = new File(fname);
            if (file.exists()) {
                LineBuffer inp = new LineBuffer();
                inp.loadFile(fname, null);
                inp.rewind();
                while (inp.hasNext()) {
                    String curId, curCompany, curName, curPassword, curApiKey;
                    // Reset for each line, so values from one account never carry over to the
                    // next.
                    curId = curCompany = curName = curPassword = curApiKey = null;
                    USERROLE curRole = null;
                    Token[] tok;
                    TokenBuilder tt;
                    String line = inp.next();
                    tt = new TokenBuilder(line, null);
                    while (tt.hasNext()) {
                        tok = tt.nextStatement();
                        // Three-token statements are key, separator, value, e.g. name = x; unknown
                        // keys are ignored.
                        if (tok.length == 3) {
                            if (tok[0].equalsText("company")) {
                                curCompany = tok[2].getText();
                            }
                            if (tok[0].equalsText("name")) {
                                curName = tok[2].getText();
                            }
                            if (tok[0].equalsText("password")) {
                                curPassword = tok[2].getText();
                            }
                            if (tok[0].equalsText("id")) {
                                curId = tok[2].getText();
                            }
                            if (tok[0].equalsText("apikey")) {
                                curApiKey = tok[2].getText();
                            }
                            if (tok[0].equalsText("access")) {
                                // valueOf throws for an unknown role name, which ends the whole
                                // scan through the catch below.
                                curRole = USERROLE.valueOf(tok[2].getText());
                            }
                        } else if (tok.length == 5) {
                            // In the five-token form a kind 14 token at index 3 marks tok[4] as a
                            // stored hash, which gets the "sha:" prefix.
                            if (tok[0].equalsText("password") && tok[3].getKind() == 14) {
                                curPassword = "sha:" + tok[4].getText();
                            }
                        }
                    }
                    // if the stored password is hashed, hash the given one as well
                    String coded = password;
                    // Length over 4 requires text after the prefix; the stored hash is then
                    // compared with sha1Hex of the given password, and otherwise the plain strings
                    // are compared.
                    if (curPassword.length() > 4 && curPassword.startsWith("sha:")) {
                        curPassword = curPassword.substring(4);
                        coded = AesDecryptAction.sha1Hex(coded);
                    }
                    // A null company, name or password never matches.
                    if ((company != null) && (name != null) && (coded != null)) {
                        if (company.equals(curCompany) && name.equals(curName) && coded.equals(curPassword)) {
                            if (curId != null) {
                                // The LoginID receives the password as given, not its hashed form.
                                rc = new LoginID(company, name, password, curId, curApiKey, curRole);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log.logMessage(LOGLEVEL.ERROR, "Error checking login " + ex.getMessage());
            ex.printStackTrace();
        }
        return rc;
    }

    public synchronized final void deleteUser(String id) {
        // Rewrites the file, keeping every line whose third token differs from id; the file is
        // saved and INFO logged even if no line matched.
        try {
            LineBuffer out = new LineBuffer();
            LineBuffer inp = new LineBuffer();
            Token[] tok;
            String fname = basePath + "/users.lst";
            File file = new File(fname);
            if (file.exists()) {
                // find and delete the user
                inp.loadFile(fname, null);
                inp.rewind();
                while (inp.hasNext()) {
                    String line = inp.next();
                    tok = Token.tokenize(line);
                    if (!tok[2].equalsText(id)) {
                        out.addLine(line);
                    }
                }
                // write back the file
                out.saveFile(fname);
                log.logMessage(LOGLEVEL.INFO, String.format("User deleted %s", id));
            }
        } catch (Exception ex) {
            log.logMessage(LOGLEVEL.ERROR, "Error deleting user " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public synchronized final String addUser(LoginID logid) {
        // Checks each existing line in order: API key first, then id, then the name and company
        // pair, all case-insensitive. The first hit returns a localized duplicate message and
        // leaves the file unchanged. Otherwise it saves the old lines plus the new account and
        // returns USER_ADDED.
        String id = logid.getId();
        String company = logid.getCompany();
        String name = logid.getName();
        String apiKey = logid.getApikey();
        String msg;
        try {
            LineBuffer out = new LineBuffer();
            LineBuffer inp = new LineBuffer();
            String fname = basePath + "/users.lst";
            File file = new File(fname);
            if (file.exists()) {
                // copy existing users
                inp.loadFile(fname, null);
                inp.rewind();
                while (inp.hasNext()) {
                    String line = inp.next();
                    // avoid duplicates
                    LoginID oldUser = new LoginID(line);
                    String oldKey = oldUser.getApikey();
                    // A stored empty key never counts as a duplicate, so several accounts without
                    // a key can coexist.
                    if (!DataUtils.isAnyEmpty(oldKey) && oldKey.equalsIgnoreCase(apiKey)) {
                        msg = String.format("%s (%s)", Ressources.resourceMap.getText("MSG_USER_DUPLICATE"), Ressources.resourceMap.getText("TXT_API_KEY"));
                        return msg;
                    }
                    if (oldUser.getId().equalsIgnoreCase(id)) {
                        msg = String.format("%s (%s)", Ressources.resourceMap.getText("MSG_USER_DUPLICATE"), Ressources.resourceMap.getText("TXT_ID"));
                        return msg;
                    }
                    if (oldUser.getName().equalsIgnoreCase(name) && oldUser.getCompany().equalsIgnoreCase(company)) {
                        msg = String.format("%s (%s + %s)", Ressources.resourceMap.getText("MSG_USER_DUPLICATE"), Ressources.resourceMap.getText("TXT_COMPANY"), Ressources.resourceMap.getText("TXT_NAME"));
                        return msg;
                    }
                    out.addLine(line);
                }
            }
            // add new user
            out.addLine(logid.toConfigString());
            // write back the file
            out.saveFile(fname);
        } catch (Exception ex) {
            log.logMessage(LOGLEVEL.ERROR, "Error adding user " + ex.getMessage());
            ex.printStackTrace();
            return Ressources.resourceMap.getText("ERR_UNKNOWN");
        }
        // Logged only after the save succeeded, since an exception returns earlier.
        log.logMessage(LOGLEVEL.INFO, String.format("User %s added as %s", id, logid.getRole().getDescription()));
        return Ressources.resourceMap.getText("USER_ADDED");
    }

    private synchronized final LoginID getLoginByApiKey(String apiKey) {
        // An empty key returns null without reading the file.
        if (DataUtils.isAnyEmpty(apiKey)) {
            return null;
        }
        String fname;
        LoginID rc = null;
        try {
            fname = basePath + "/users.lst";
            File file = new File(fname);
            if (file.exists()) {
                LineBuffer inp = new LineBuffer();
                inp.loadFile(fname, null);
                inp.rewind();
                while (inp.hasNext()) {
                    String line = inp.next();
                    LoginID curLogin = new LoginID(line);
                    // Case-sensitive exact match, unlike the duplicate check in addUser; the first
                    // matching line wins.
                    if (apiKey.equals(curLogin.getApikey())) {
                        return curLogin;
                    }
                }
            }
        } catch (Exception ex) {
            log.logMessage(LOGLEVEL.ERROR, "Error getting login by API key " + ex.getMessage());
            ex.printStackTrace();
        }
        return rc;
    }

    public synchronized final LoginID getLoginByName(String id) {
        String fname;
        LoginID rc = null;
        try {
            // When basePath is empty the relative name "users.lst" is used; the other methods
            // would build "/users.lst".
            fname = "users.lst";
            if (basePath.length() > 0) {
                fname = basePath + "/" + fname;
            }
            File file = new File(fname);
            if (file.exists()) {
                LineBuffer inp = new LineBuffer();
                inp.loadFile(fname, null);
                inp.rewind();
                while (inp.hasNext()) {
                    String line = inp.next();
                    LoginID curLogin = new LoginID(line);
                    // Exact, case-sensitive id match; the first matching line is returned.
                    if (id.equals(curLogin.getId())) {
                        return curLogin;
                    }
                }
            }
        } catch (Exception ex) {
            log.logMessage(LOGLEVEL.ERROR, "Error getting login " + ex.getMessage());
            ex.printStackTrace();
        }
        return rc;
    }
}
