/*
 * Builds ForwardEntity objects from parameter tokens and later evaluates or queries them in
 * parameter order. An accepted parameter is a token list of exactly four tokens of kinds 3, 3, 4
 * and 2. Its entity number is its 1-based position in params, so rejected parameters leave gaps in
 * the numbering. Rejected parameters are reported only in debug mode.
 */
package quabedex.base;

import java.util.LinkedList;

import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

final class ForwardEntities {
		
	

	private LinkedList<ForwardEntity> entries;
	
	ForwardEntities(Token[] params,SurveyScriptCompiler context) {
		entries=new LinkedList<>();
		
		for (int i=0;i<params.length;i++){
			boolean success=false;
			Token[] args;
			if ((params[i].getKind()==4)&&((args=((TokenList)params[i]).getTokenArray()).length==4)
				&&(args[0].getKind()==3)
				&&(args[1].getKind()==3)
				&&(args[2].getKind()==4)
				&&(args[3].getKind()==2)){
				String headerref=args[0].getText();
				String textref=args[1].getText();
				Token[] condition=((TokenList)args[2]).getTokenArray();
				int position=AesDecryptAction.parseIntSafe(args[3].getText());		
				entries.add(new ForwardEntity(i+1, headerref, textref,condition, position, context));				
				success=true;
			}
				
			if ((!success)&&(context.getLogger().isDebug()))
				context.getLogger().reportError("invalid forward entity");
		}
	}
	
	public final void runAll(SurveyScriptCompiler context){
		for (ForwardEntity f:entries)
			f.evaluate(context);
	}
	
	/**
	 * Returns the first entity, in parameter order, whose condition evaluates true, or null when
	 * none does.
	 */
	public final ForwardEntity findFirstActive(){
		ForwardEntity active=null;
		for (ForwardEntity f:entries)
			if (f.isActive()){
				active=f;
				break;
			}
		return active;
	}
	
}
