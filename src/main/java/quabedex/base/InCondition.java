/*
 * Tests whether values on the left fall within values or ranges listed on the right. Both sides
 * are parsed into groups of one or two Variables, and a two-variable left group is read as its low
 * and high bounds.
 */
package quabedex.base;

import java.util.List;

import quabedex.base.tokenizer.Token;

final class InCondition extends Condition
{
	//------------------------------------------------------------------------------------
	// Attributes
	//------------------------------------------------------------------------------------

	private MessageReporter log;
	private SurveyScriptCompiler context;
	private List<Variable[]> right;
	private List<Variable[]> left;


	//------------------------------------------------------------------------------------
	// Construction
	//------------------------------------------------------------------------------------

	InCondition(Expression parentExpression, Token[] left, Token[] right, SurveyScriptCompiler context)
	{
		super(parentExpression);

		this.context = context;
		this.log = this.context.getLogger();

		this.right = AesDecryptAction.parseArgs(right, this.context);
		this.left = AesDecryptAction.parseArgs(left, this.context);

		if (this.right.isEmpty())
		{
			this.log.reportDebugError("invalid right side of IN condition");
		}

		if (this.left.isEmpty())
		{
			this.log.reportDebugError("invalid left side of IN condition");
		}
	}

	@Override
	public final boolean evaluate()
	{
		boolean bResult = false;

		for (Variable[] leftMember : this.left)
		{
			if (leftMember.length > 0)
			{
				Variable left1 = leftMember[0];
				// A single left variable serves as both bounds, so it is tested as a point.
				Variable left2 = leftMember.length == 2 ? leftMember[1] : leftMember[0];

				for (Variable[] rightMember : this.right)
				{
					if (rightMember.length == 1)
					{
						// The || stops further checks from running once a match is found, although
						// the loops still run to the end.
						bResult = bResult || rightMember[0].isInRange(left1.getValue(), left2.getValue());
					}

					if (rightMember.length == 2)
					{
						// A two-element right member is walked in steps of 1 from its first value
						// to its last: left 3..4 against right 1..5 matches at idx 3. If the start
						// is greater than the end, nothing is checked.
						double idx = rightMember[0].getValue().value;
						final double end = rightMember[1].getValue().value;

						while (idx <= end)
						{
							bResult = bResult || (left1.getValue().value <= idx && left2.getValue().value >= idx);

							++idx;
						}
					}
				}
			}

			// The outer loop stops at the first left member that matched; an empty left list
			// yields false.
			if (bResult)
			{
				break;
			}
		}

		return bResult;
	}
}
