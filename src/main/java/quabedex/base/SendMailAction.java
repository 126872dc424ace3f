package quabedex.base;

/**
 * Non-deferred Numeric Send mail action
 */
final class SendMailAction implements Action {

	/** the variable that will store success info */
	private SingleQuestion resultCompute;

	/** the receiver in cc */
	private BaseText cc;

	/** the mail content */
	private BaseText body;

	/** the script reference */
	private SurveyScriptCompiler script;

	/** the mail sender */
	private MailSender mailbox;

	/** the mailbox name */
	private String mailboxName;

	/** the compute name */
	private String computeName;

	/** the destination field */
	private String toField;

	/** the cc field */
	private String ccField;

	/** the body field  */
	private String bodyField;

	/** the destination address */
	private BaseText to;

	/**
	 * this object sends a mail via a mailbox
	 * @param mailbox mailbox name (script)
	 * @param computeName store execution success information
	 * @param toField assigned field containing the destination address
	 * @param ccField assigned field containing the cc: attribute or an empty string
	 * @param bodyField assigned field containing the mail content
	 */
	SendMailAction(String mailbox,String computeName,String toField,String ccField,String bodyField) {
		mailboxName=mailbox;
		this.computeName=computeName;
		this.toField=toField;
		this.ccField=ccField;
		this.bodyField=bodyField;
	}

	@Override
	public final void run() {
		if(mailbox != null) {
			// The compute variable receives 1 after a successful send and 0 after a failed one.
			double ok=0; // 1 on success
			String t=to.toString();

			// the script gives no subject: the mailbox label is used
			if(mailbox.sendMail(t,cc.toString(),mailboxName,body.toString())) {
				ok=1;
			} else {
				// A failed send is logged and recorded as 0 in the compute variable.
				script.logError("Couldn't send mail to "+t);
			}
			resultCompute.setValueFrom(new NumericValue(ok));
		}
	}

	@Override
	public final void execute(SurveyScriptCompiler script) {
		this.script=script;
		Question var=this.script.getVariable(computeName);
		// Without a single-valued compute variable, execute returns before the texts and the
		// mailbox are set, so mailbox stays null and run does nothing.
		if(var!=null && var instanceof SingleQuestion) {
			resultCompute=(SingleQuestion)var;
		} else {
			this.script.getLogger().reportDebugError(String.format("SendMail: Missing Compute %s",computeName));
			return;
		}
		// The three texts are compiled once here and evaluated on each run through toString.
		to=new TextExpression(null,toField,this.script);
		cc=new TextExpression(null,ccField,this.script);
		body=new TextExpression(null,bodyField,this.script);
		to.onLoad(this.script);
		cc.onLoad(this.script);
		body.onLoad(this.script);

		mailbox=this.script.getMailbox(mailboxName);
		// An unknown mailbox leaves mailbox null, which also makes run a no-op.
		if(mailbox == null) {
			this.script.getLogger().reportDebugError(String.format("SendMail: Unknown Mailbox %s",mailboxName));
		}
	}
}
