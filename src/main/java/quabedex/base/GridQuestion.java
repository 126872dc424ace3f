/*
 * Builds a grid question from a question source. The constructor registers anchor, header and
 * footer texts with the compiler, parses one answer expression per source token, and creates a
 * numeric "shown_<name>_<index>" variable for each value label. Every screen render zeros those
 * variables, re-filters each row group with the answer expression in the same position, and sets
 * the variable to 1 for each label collected. buildTable flattens the anchor, headers, label rows
 * and footers into cells and dimension records, sizes a TableLayout and fills it. Subclasses store
 * the values through applyValue, validateValue and getValue.
 */
package quabedex.base;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.GRIDERRORTYPE;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenBuilder;
import quabedex.base.tokenizer.TokenizerException;

public abstract class GridQuestion extends QuestionBase implements VarIncFactory
{
   private boolean sortable;
   /**
    * One group per grid section; the groups pair by position with the entries of answers.
    */
   public LinkedList<ValueLabelGroup> rows;
   private LinkedList<BaseText> headers;
   private LinkedList<BaseText> footers;
   /**
    * The shown_ variables in value-label order, all created as SimpleVariable.
    */
   private LinkedList<Variable> variables;
   private BaseText anchor;
   private boolean showText;
   /**
    * Filter expressions by row position; rows beyond the list's size are filtered with null.
    */
   private LinkedList<Expression> answers;
   /**
    * buildTable repeats the column-heading row every columnCount labels; with 0 or less it appears
    * only once.
    */
   private int columnCount;
   private boolean splitLabels;
   private GRIDERRORTYPE errorType;
  
   GridQuestion(QuestionSource qread)
   throws IOException, TokenizerException
   {
    super(qread, false);
    this.rows = qread.getRowList();
    this.splitLabels = qread.isSplitLabels();
    this.sortable = qread.isSortable();
    this.columnCount = qread.getColumnCount();
    this.showText = qread.isShowText();
    this.errorType = compiler.getGridErrorType();
    this.anchor = null;
    String s = qread.getAnchorText();
    if (s != null)
      this.anchor = compiler.addEntry("grid_" + this.getName() + "_anchor", s);
  
    this.answers = new LinkedList<Expression>();
    
    Token[] anslist = qread.getTokens();    
    if (anslist != null)
      for (int i = 0; i < anslist.length; i++)
      {
        // Each token's text is tokenized again into its own expression, so one token yields one
        // row filter.
        String a = anslist[i].getText();
        TokenBuilder alex = new TokenBuilder(a, null);
        Expression e = new Expression(alex.getTokens());
        e.setLogInvalid(true);
        this.answers.add(e);
      }
    LineBuffer footerbuf;
    this.footers = null;
    LineBuffer headerbuf;
    // Footer lines get the keys "<name>_f_1", "<name>_f_2" and so on in buffer order; headers
    // below follow the same scheme with "_h_".
    if ((footerbuf = qread.getFooterBuffer()) != null) // can be null
    {
      int n = 1;
      this.footers = new LinkedList<BaseText>();
      footerbuf.rewind();
      while (footerbuf.hasNext())
      {
        BaseText m = compiler.addEntry(this.getName() + "_f_" + n, footerbuf.next());
        this.footers.add(m);
        n++;
      }
    }  
    this.headers = null;
    if ((headerbuf = qread.getHeaderBuffer()) != null)
    {
      int n = 1;
      this.headers = new LinkedList<BaseText>();
      headerbuf.rewind();
      while (headerbuf.hasNext())
      {
        BaseText m = compiler.addEntry(this.getName() + "_h_" + n, headerbuf.next());
        this.headers.add(m);
        n++;
      }
    }   
    // adds a named "shown_" variable for each indexed variable of the source
    this.variables = new LinkedList<Variable>();
    if (this.labels != null)
    {
      LinkedList<IndexedVariable3> l = this.labels.getValueLabels();
      Iterator<IndexedVariable3> i = l.iterator();
      while (i.hasNext())
      {
          IndexedVariable3 v = i.next();
          Question cx = new SimpleVariable(this.getShownName(v.getIndex()), compiler);
          // Each shown variable starts at an empty NumericValue and has no spec.
          cx.setValue(new NumericValue());
          cx.setSpec(null);
          compiler.addVariable(cx);
          this.variables.add(cx);
      }
    }
    this.createOpenVariables();
   }
  
  @Override
  public void resetValues()
  {
    // Only the shown_ variables are reset; subclass answer values are untouched.
    Iterator<Variable> i = this.variables.iterator();
    while (i.hasNext())
    {
      Variable v = i.next();
      v.resetToDefault();
    }
  }
  
  /**
   * buildTable passes the 1-based position of the row group as sectionid and a label index as
   * variantid.
   */
  public abstract void applyValue(int sectionid, int variantid, NumericValue q);
  
  public abstract boolean validateValue(int sectionid, int variantid, NumericValue q);
  
  public abstract int getValue(int section, int variant);
  
  /**
   * Empty hook that subclasses may override.
   */
  public void onUpdate()
  {
  }
  
  @Override
  public final void onScreenRender(SCREENRENDERREASON why)
  {
    // Clearing first keeps labels hidden on this render at 0; the unchecked cast below holds only
    // because the constructor adds SimpleVariable instances alone.
    super.onScreenRender(why);
    // clear each variable
    for (SimpleVariable cx : (LinkedList<SimpleVariable>) (LinkedList) this.variables)
     cx.setValue(new NumericValue());
    
    // Answers are consumed in row order and initialized again at each render before the row's
    // filter is applied.
    Iterator<Expression> a = this.answers.iterator();
    for (ValueLabelGroup cw : rows)
    {
      cw.reorderBySource();
      Expression e;
      if (a.hasNext())
      {
        e = a.next();
        e.initialize(this.compiler);
      }
      else
        e = null;
      cw.checkFilter(e);
    }
    
    LinkedList<Element2> l;
    l = this.labels.collectItems(this.compiler.getRootChapter(), this.columns);
    
    // get all indexed variants (all rows)
    LinkedList<IndexedVariable3> l2 = new LinkedList<IndexedVariable3>();
    Iterator<Element2> lx = l.iterator();
    while (lx.hasNext())
    {
      Element2 cx = lx.next();
      // Type 2 elements are single indexed variables; type 1 groups contribute all their value
      // labels.
      if (cx.getType() == 2)
        l2.add((IndexedVariable3) cx);
      else if (cx.getType() == 1)
      {
        ValueLabelGroup cw = (ValueLabelGroup) cx;
        l2.addAll(cw.getValueLabels());
      }
    }

    GridQuestion x = this;
    Iterator<IndexedVariable3> lv = l2.iterator();
    while (lv.hasNext()) // all (indexed) variables in any section
     {
       IndexedVariable3 v = lv.next();
       String vn = x.getShownName(v.getIndex());
       // Every collected index is expected to have a shown_ variable created in the constructor.
       Question cv = x.compiler.getVariable(vn);
       cv.setValue(new NumericValue(1.0));
     }
    
  }

  protected final String getShownName(int n)
  {
    // For example, question "q5" and index 3 give "shown_q5_3".
    return "shown_" + this.getName() + "_" + n;
  }
  
  public final boolean isSplitLabels()
  {
    return splitLabels;
  }

  @Override
  public final boolean isAnswerable()
  {
    boolean a = super.isAnswerable();
    if (!a)
      return false; // if parent is already not-answerable
    
    // Answerable only if some row group, after its filter, still has an indexed variable whose
    // condition is absent or true; null or empty rows give false.
    boolean b = false;
    if (this.rows != null && this.rows.size() != 0)
      for (int i = 0; i < this.rows.size(); i++)
      {
        ValueLabelGroup cw = this.rows.get(i);
        Expression e= null;
        if (this.answers != null)
          if (i < this.answers.size())
            e = this.answers.get(i);
        cw.checkFilter(e);
        
        LinkedList<Element2> l = cw.collectItems(this.compiler.getRootChapter(), columns);
        Iterator<Element2> lx = l.iterator();
        while (lx.hasNext())
        {
          Element2 cx = lx.next();
          if (cx instanceof IndexedVariable3)
          {
            if (cx.condition != null && !cx.condition.evaluate())
              continue;
            b = true;
            break;
          }
        }
        
        if (b)
          break; // if there is at least one section with at least one variant
      }
    return b;
  }
  
  public final boolean isSortable()
  {
    return this.sortable;
  }
  
  public final List<BaseText> getHeaders()
  {
    return this.headers;
  }
  
  public final List<BaseText> getFooters()
  {
    return this.footers;
  }  

  /**
   * Returns null when there are no headers; buildTable uses that to skip the header row and to
   * shorten the anchor.
   */
  private LineBuffer buildHeaders()
  {
    LineBuffer l = null;
    if (this.headers != null)
    {
      l = new LineBuffer();
      Iterator<BaseText> i = this.headers.iterator();
      while (i.hasNext())
      {
        BaseText m = i.next();
        l.addLine(m.toString());
      }
    }
    return l;
  }
  
  private LineBuffer buildFooters()
  {
    LineBuffer l = null;
    if (this.footers != null)
    {
      l = new LineBuffer();
      Iterator<BaseText> i = this.footers.iterator();
      while (i.hasNext())
      {
        BaseText m = i.next();
        l.addLine(m.toString());
      }
    }
    return l;
  }

  @Override
  public final void reset()
  {
    super.reset();
    // Each reset reshuffles the items of every row group.
    for (ValueLabelGroup cw : this.rows)
      cw.shuffleItems();
  }
  
  @Override
  public final void bindAll()
  {
    // Row groups and answer expressions are bound only after the base class binds.
    super.bindAll();
    for (ValueLabelGroup cw : this.rows)
      cw.initialize(this.compiler);
    if (this.answers != null)
      for (Expression e : this.answers)
        e.initialize(this.compiler);
  }
  
  public final int getColumnCount()
  {
    return this.columnCount;
  }
  
  public final LinkedList<Expression> getAnswers()
  {
    return this.answers;
  }

  @Override
  public final void collectNamed(LinkedList<NamedExpression> list)
  {
    super.collectNamed(list);
    for (ValueLabelGroup cw : this.rows)
      cw.export(list);
  }
  
  public final BaseText getAnchor()
  {
   return this.anchor; 
  }  
  
  /**
   * Emits one column-heading row at y. x starts at 1 because column 0 is kept for the anchor text.
   * For two groups of 3 items, the items use columns 1 to 3, the separator column 4, and the
   * second group 5 to 7. Cells are flagged when their item is an indexed variable.
   */
  private void buildCells(List<SwapPair> cells, int y, String anchortext)
  {
    // setCell stores kind-10 ExtendedSwapPair records as column widths (first 1) or row heights
    // (first 2) rather than placing them.
    cells.add(new ExtendedSwapPair(2, y, 1));
    if (anchortext != null)
      cells.add(new NumericItem(0, y, anchortext, 1));
    int x = 1; // x=0 for anchorText
    Iterator<ValueLabelGroup> i = this.rows.iterator();
    while (i.hasNext())
    {
      ValueLabelGroup cw = i.next();
      LinkedList<Element2> l = cw.collectItems(this.compiler.getRootChapter(),
          Integer.MAX_VALUE);

      Iterator<Element2> j = l.iterator();
      while (j.hasNext())
      {
        Element2 cx = j.next();
        boolean detailcell = (cx.getType() == 2);
        cells.add(new FlaggedItem(x, y, cx.getBaseText().toString(), detailcell));
        cells.add(new ExtendedSwapPair(1, x, 2));
        x++;
      }
      if (i.hasNext())
      {
        cells.add(new SeparatorCell(x, y));
        cells.add(new ExtendedSwapPair(1, x, 3));
        x++;
      }
    }
  }
    
  public final TableLayout buildTable(boolean showstatus)
  {
    // The layout is marked landscape only for a MultiGridQuestion.
    TableLayout layout = new TableLayout(this.getName(), this instanceof MultiGridQuestion);
    List<SwapPair> cells = new LinkedList<SwapPair>();
    int y = 0;
    boolean firstrun = true;
    String anchortext = (this.anchor != null) ? this.anchor.toString() : "";
    LineBuffer headers = this.buildHeaders();
    LineBuffer footers = this.buildFooters();
    
    int height;
    // The anchor cell at (0,0) spans every top row: 1, plus 1 each for a header and a footer row,
    // so 3 when both exist.
    if (this.anchor != null)
    {
      height = 1;
      if (headers != null)
        height++;
      if (footers != null)
        height++;
      cells.add(new NumericItem(0, 0, anchortext, height));
    }
       
    // Header lines pair with row groups in order; each spans as many columns as its group has
    // items, and PlainSwapPair placeholders cover the rest of the span.
    if (headers != null)
    {
      cells.add(new ExtendedSwapPair(2, 0, 1));
      int x = 1;
      headers.rewind();
      Iterator<ValueLabelGroup> i = this.rows.iterator();
      while (i.hasNext())
      {              
        int width = i.next().collectItems(this.compiler.getRootChapter(), Integer.MAX_VALUE).size();
        String text = headers.next();
        cells.add(new ReusableItem(x, 0, text, width));
        for (int j = x + 1; j < x + width; j++)
          cells.add(new PlainSwapPair(j, 0));
        x += width;
        if (i.hasNext())
        {
          cells.add(new SeparatorCell(x, 0));
          x++;
        }
      }
      y++;
    }
    
    // p and pp ensure each of the two width records is added only once.
    boolean p = true;
    boolean pp = true;
    String am;
    int x = 0;
    LinkedList<Element2> l;
    l = this.labels.collectItems(this.compiler.getRootChapter(), this.getColumns());
    Iterator<Element2> i = l.iterator();
    IndexedVariable3 cv = null;
    while (i.hasNext())
    {
      Element2 cx = i.next();
      int k = cx.getType();
      // kind 2 is an indexed variable
      if (k == 2 || k == 3)
      {
        // x is 0 at the first label and again after every columnCount labels, so with columnCount
        // 4 heading rows come before labels 1, 5, 9 and so on.
        if (x == 0)
        {
          if (this.showText)
            am = anchortext;
          else
            am = null;          
          
          if (firstrun)
          {
            am = null; // not displaying anchorText in first section
            // When the anchor also spans the header row, this placeholder keeps column 0 of the
            // heading row covered.
            if (this.anchor != null && headers != null)
              cells.add(new PlainSwapPair(0, y));
          }
          this.buildCells(cells, y, am);
          y++;
          if (firstrun)
          {
            firstrun = false;
            // The footer row is emitted once, directly below the first heading row, which is the
            // row the anchor height counted.
            if (footers != null)
            {
              cells.add(new ExtendedSwapPair(2, y, 1));
              if (this.anchor != null)
                cells.add(new PlainSwapPair(0, y));
              int x2 = 1;
              footers.rewind();
              Iterator<ValueLabelGroup> i2 = this.rows.iterator();
              while (i2.hasNext())
              {              
                int width = i2.next().collectItems(this.compiler.getRootChapter(), Integer.MAX_VALUE).size();
                String text = footers.next();
                cells.add(new ReusableCounterItem(x2, y, text, width));
                for (int j = x2 + 1; j < x2 + width; j++)
                  cells.add(new PlainSwapPair(j, y));
                x2 += width;
                if (i2.hasNext())
                {
                  cells.add(new SeparatorCell(x2, y));
                  x2++;
                }
              }
              y++;
            }
          }
        }
        x++;
        if (x == this.columnCount)
          x = 0;
        int xx = 0; // x=0 for anchorText
        String text1 = cx.getText();
        String text2 = "";
        if (p)
        {
          p = false; // one time only
          cells.add(new ExtendedSwapPair(1, 0, 1));
        }
        
        // Type-3 labels set sec to 1, so their row gets only blank cells and no right-hand text.
        int sec = 0;
        Integer secondline = null;
        cv = null;
        String sname = null;
        if (k == 2)
        {
          cv = (IndexedVariable3) cx;
          secondline = cv.getIndex();
          // Open labels pass their open-variable key to the label cell.
          if (cv.isOpen())
            sname = this.getOpenKey(secondline.intValue());
        }
        else if (k == 3)
          sec = 1;
        
        // split labels _rendering_ labels
        if (this.splitLabels)
        {
          // The label is split at the first '|': "Agree|Disagree" shows "Agree" on the left and
          // "Disagree" on the right.
          int idx = text1.indexOf((int) '|');
          if (idx >= 0)
          {
            String t1 = text1;
            text2 = text1.substring(idx + 1);
            text1 = t1.substring(0, idx);
          }
        }
        cells.add(new ExtendedSwapPair(2, y, 2));
        cells.add(new OptionalValueItem(xx, y, text1, sname, secondline, false));
        xx++;
        
        int group = 0;
        Iterator<ValueLabelGroup> j = this.rows.iterator();
        while (j.hasNext())
        {
          // group counts from 1 and becomes sectionId; each label row starts a new layout row per
          // group, so getRows holds labels times groups lists.
          group++;
          layout.newRow();
          ValueLabelGroup cw = j.next();
          LinkedList<Element2> l2 = cw.collectItems(this.compiler.getRootChapter(), Integer.MAX_VALUE);

          // maxlen is the largest item index in the group, and len is its digit count; for example
          // 12 gives 2, which is stored as itemId.
          int maxlen = 0;
          {           
            Iterator<Element2> k2 = l2.iterator();
            while (k2.hasNext())
            {
              Element2 ce = k2.next();
              if (ce.getType() == 2) 
              {
                IndexedVariable3 cv2 = (IndexedVariable3) ce;
                int n = cv2.getIndex();
                if (n > maxlen)
                  maxlen = n;
              }
            }
          }
          int len = String.valueOf(maxlen).length();

          Iterator<Element2> k2 = l2.iterator();
          while (k2.hasNext())
          {
            Element2 ce = k2.next();
            // cv is non-null past this check because sec stays 0 only for type-2 labels.
            if (sec != 0)
            {
              cells.add(new SwapPair(xx, y));
              xx++;
              continue;
            }
            
            if (ce.getType() == 2) 
            {
              IndexedVariable3 cv2 = (IndexedVariable3) ce;
              SwapPairWithId cell = new SwapPairWithId(xx, y);

              cell.itemId = len;
              cell.groupId = secondline;  
              cell.variantId = cv2.getIndex();
              cell.sectionId = group;
              cell.flagA = cv2.isMarked();
              // flagC marks an empty answer when status is shown: getValue for this group and
              // label index is 0 or less. flagB asks the subclass whether the item's index is a
              // valid value.
              cell.flagC = showstatus && (this.getValue(group, cv.getIndex()) <= 0);
              cell.flagB = this.validateValue(group, cv.getIndex(), new NumericValue(cv2.getIndex()));
              cells.add(cell);
              layout.addItem(cell); // add cell to current row
              xx++;
            }
            else if (ce.getType() == 3)
            {
              cells.add(new SwapPair(xx, y));
              xx++;
            }
          }
                   
          if (j.hasNext())
          {
            cells.add(new SeparatorCell(xx, y));
            xx++;
          }
        }
        
        // With split labels, the right-hand text goes in the column after the last group.
        if (this.splitLabels)
        {
          if (pp)
          {
            pp = false; // one time only
            cells.add(new ExtendedSwapPair(1, xx, 1));
          }
          if (sec == 0)
            cells.add(new OptionalValueItem(xx, y, text2, null, secondline, true));
        }
        y++;
      }

    }  
    
    // find width/height
    int w = 0;
    // Dimension records are skipped, so w and h are the largest cell coordinates, and resize
    // allocates w+1 by h+1 slots.
    int h = 0;
    Iterator<SwapPair> j = cells.iterator();
    while (j.hasNext())
    {
      SwapPair n = j.next();
      if (n.kind == 10)
        continue;
      if (n.first > w)
        w = n.first;
      if (n.second > h)
        h = n.second;
    }

    layout.resize(w, h);
    
    // -- copy cells to layout --
    j = cells.iterator();
    while (j.hasNext())
      layout.setCell(j.next());
    
    // Gaps must be filled before transpose, which calls swap on every slot.
    layout.fillEmptyCells();
    // Sortable grids have rows and columns swapped as the last step.
    if (this.sortable)
      layout.transpose();
    return layout;
  }

  @Override
  public JQuestion toJQuestion()
  {
    // Adds one grid-label entry per row group, in row order.
    JQuestion rs = super.toJQuestion();
    Iterator<ValueLabelGroup> i = this.rows.iterator();
    while (i.hasNext())
    {
      ValueLabelGroup cw = i.next();
      rs.getGridLabels().add(cw.toJsonLabels());
    }
    return rs;
  }

  public final boolean isShowText()
  {
    return this.showText;
  }
  
  public final GRIDERRORTYPE getErrorType()
  {
    return this.errorType;
  }

  @Override
  final List<BaseText> collectBody()
  {
    // Texts are collected in order: anchor, headers, row items, footers, then the base class body.
    List<BaseText> ls = new LinkedList<BaseText>();
    addIfPresent(this.anchor, ls);
    if (this.headers != null)
      for (BaseText m : this.headers)
        addIfPresent(m, ls);
    if (this.rows != null)
      for (ValueLabelGroup g: this.rows)
        for (BaseText m : g.getExportItems())
          addIfPresent(m, ls);
    if (this.footers !=null)
      for (BaseText m : this.footers)
        addIfPresent(m, ls);
    ls.addAll(super.collectBody());
    return ls;
  }
}
