/*
 * Keeps persistent counters in a per-survey file "<baseDir>/<surveyId>/countvars.lst". Each call
 * reads the whole file, increments the matching entry, and writes every kept line back.
 */
package quabedex.base;

import java.io.File;

import quabedex.base.tokenizer.Token;

final class CountVarStore
{
    private String baseDir;
    
    CountVarStore(String baseDir)
    {
        this.baseDir = baseDir;
    }
    
    /**
     * Returns the incremented value, for example "visits 4" becomes "visits 5" and 5 is returned.
     * Returns -1 when the file is absent or the name is not found.
     */
    public final synchronized int nextCount(String name, String surveyId)
    {
        int val = -1;
        
        try
        {
           String fname = baseDir + "/" + surveyId + "/" + "countvars.lst";
           File f = new File(fname);
           if (!f.exists())
               return val;

           LineBuffer buf2 = new LineBuffer();
           LineBuffer buf = new LineBuffer();
           buf.loadFile(fname, null);
           buf.rewind();
           while (buf.hasNext())
           {
               String l = buf.next();
               Token[] tlist = Token.tokenize(l);
               // Lines that do not split into exactly two tokens are skipped and so are not
               // written back.
               if (tlist.length != 2)
                   continue;
               
               String ckey = tlist[0].getText();
               if (ckey.equals(name))
               {
                   String cvalue = tlist[1].getText();
                   // With several lines for the same name, each one is rewritten and the last
                   // one's value is returned.
                   if (AesDecryptAction.isDigits(cvalue))
                       val = Integer.parseInt(cvalue) + 1;
                   buf2.addLine(name + " " + val);
               }
               else
                   buf2.addLine(l);
           }
           // The file is rewritten even when no line matched; synchronized serializes calls on
           // this store instance.
           buf2.saveFile(fname);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return val;        
    }
    
}
// lines have form name value
