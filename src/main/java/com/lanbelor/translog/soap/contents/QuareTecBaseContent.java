/*
 * Base log content for a SOAP message. When it is added to an STL, it reads the action, message
 * ID, To and RelatesTo values from the SOAP header and indexes them. It then maps the action
 * through the STL configuration to a display name, which can be refined by a specific action read
 * from the message body by path. A request that was not marked handled before also runs
 * QuareTecMsgCreatorCallBack. The action lookup is guarded by a property on the STL, and only
 * requests return the resulting name. Subclasses provide write() to choose how the message is
 * rendered.
 */
package com.lanbelor.translog.soap.contents;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.translog.log.cfg.STLActionInfo;
import com.lanbelor.translog.log.cfg.STLConfig;
import com.lanbelor.translog.log.cfg.STLConfigAccess;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLContentTypes;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.soap.QuareTecMsgCreatorCallBack;
import com.lanbelor.translog.soap.QuareTecUtil;
import com.lanbelor.translog.soap.SimpleXMLReader;

import jakarta.xml.soap.SOAPMessage;

public abstract class QuareTecBaseContent extends STLContent<SOAPMessage> {
   
	/**
	 * Controls two things: whether the creator callback runs, and whether add returns the
	 * translated action; non-requests always get null.
	 */
	private boolean isRequest=false;
	/**
	 * Null unless the second constructor supplied it; in that case add fills it from the SOAP
	 * header.
	 */
	private String action;
	private String msgID;
	private String to;
	private String relTo;
	
	private STLActionInfo actionInfo;
	/**
	 * Stays null when the action has no specific path, when the path yields no value, or when that
	 * value has no config entry.
	 */
	private STLActionInfo specActionInfo;

	public QuareTecBaseContent(SOAPMessage content, String description, boolean isRequest) {
		super(content, description);
		this.isRequest = isRequest;
	}
	
	public QuareTecBaseContent(SOAPMessage content, String description, String action, boolean isRequest) {
		super(content, description);
		this.action = action;
		this.isRequest = isRequest;
	}

	public boolean isRequest() {
	   return this.isRequest;
   }
   
   
   @Override
   public String add(STL l, STLLevel level) {
		super.add(l, level);
		// The flag is read before it is set, so the callback runs only if this content was not
		// marked handled before this call.
		boolean handledStart = handled();
		handled(true);
	
		
		try {
			// A known action passed to the constructor takes precedence over the header value.
			if (this.action == null) {
			   this.action = QuareTecUtil.getSOAPHeaderAction(content.getSOAPHeader(), false);
			}
			this.msgID = QuareTecUtil.getSOAPHeaderMsgID(content.getSOAPHeader(), false);
			this.to = QuareTecUtil.getSOAPHeaderTO(content.getSOAPHeader(), false);
			this.relTo = QuareTecUtil.getSOAPHeaderRelatesTo(content.getSOAPHeader(), false);
			
			if (l.shouldLog().debug()) l.debug("QuareTecBaseContent - action '"+this.action+"', description '"+getDescription()+"', msgID '"+this.msgID+"', TO '"+this.to+", contextID :"+l.contextID());
			
			// The action and message ID are indexed whatever their value, while RelatesTo and To
			// are indexed only when present.
			l.addIndexIDs(this.action);
			l.addIndexIDs(this.msgID);
			if (this.relTo != null) l.addIndexIDs(this.relTo);
			
			if (this.to != null) l.addIndexIDs(this.to);
			
			if (isRequest() && ! handledStart) {
			   l.debug("QuareTecBaseContent - isRequest - call QuareTecMsgCreatorCallBacks");
		       new QuareTecMsgCreatorCallBack(l, false).beforeSaveChanges(content);
			}
			else l.debug("QuareTecBaseContent - isResponse - do NOT call QuareTecMsgCreatorCallBacks");
		}
		catch (Exception e) {
			// Header failures are only logged, so the action lookup below still runs.
			l.error(e);
		}
		
		// The marker lives on the STL rather than on this content, so any later content added to
		// the same STL skips the lookup and returns null, even if it is a request.
		String done = (String)l.getProp("soapActionInitDone");
		if (done != null) {
			l.trace("soapActionInit already done for this STL - do not again");
			return null;
		}
		// Stays the raw SOAP action when no config entry exists or the lookup fails. Example:
		// display 'Order' with specific ID 'X1' whose display is 'Create' gives 'Order.Create'; if
		// 'X1' has no entry, the result is 'Order.X1'.
		String usedAction = this.action;
		try {
		   STLConfigAccess stlAccess = new STLConfigAccess();
		   STLConfig cfg = stlAccess.getCfg();
		   
		   this.actionInfo = cfg.getAction(this.action);
	
			if (this.actionInfo == null) {
			   l.notice("Did not find STLActionInfo for action :"+this.action+", unable to add specific action information.\n please add the action '"+this.action+"' to the 'STLActionDef' list");
			}
			else {
				usedAction = this.actionInfo.getDisplay();
				l.addIndexText(this.actionInfo.getDisplay());
				if (this.actionInfo.getSpecActionPath() != null) {
					SimpleXMLReader simple = new SimpleXMLReader();
					String specActID = simple.getSinglePathValue(this.actionInfo.getSpecActionPath(), content);
					if (l.shouldLog().trace()) l.trace("specificActionID for path :"+this.actionInfo.getSpecActionPath()+", is :"+specActID);
					if (specActID != null) {
						l.addIndexIDs(specActID);
						this.specActionInfo = cfg.getAction(specActID);
						
						if (this.specActionInfo != null) {
							String specActionDisplay = this.specActionInfo.getDisplay();
							l.addIndexIDs(specActionDisplay);
							usedAction = this.actionInfo.getDisplay()+"."+specActionDisplay;
						}
						else usedAction = this.actionInfo.getDisplay()+"."+specActID;
					}
					else {
					   l.notice("specific action not found for path :"+this.actionInfo.getSpecActionPath());
					   usedAction = this.actionInfo.getDisplay();
					}
				}
			}
		}
		catch (CodeSystemException e) {
			l.error("Error handling action in QuareTecImpl :"+e.getMessage());
			l.error(e);
		}
		catch (Exception e) {
			l.error("Error handling action in QuareTecImpl :"+e.getMessage());
			l.error(e);
		}
		
		// Set even after a failed lookup, so a failure is not retried for this STL.
		l.addProp("soapActionInitDone", "true");
		if (l.shouldLog().debug()) l.debug("end handle STLActionInfo - translated action is '"+usedAction+"' for SoapAction '"+this.action+"'");
		if (this.isRequest) return usedAction;
		else return null;
	}
   
   @Override
   public SOAPMessage read(byte[] out) {
      // Content is write-only; rebuilding a message from bytes is not supported.
      throw new IllegalArgumentException("QuareTecContent - read not impl");
   }
   
   
   public String getType() {
      return STLContentTypes.SOAP.name();
   }
   
   public String getSoapAction() {
	   return this.action;
   }
   
   public String getSoapMsgID() {
	  return this.msgID;
   }
   
   public String getSoapTo() {
	  return this.to;
   }
   
   public String getSoapRelTo() {
	  return this.relTo;
   }
   
   
   public STLActionInfo getActionInfo() {
	   return this.actionInfo;
   }
   
   public STLActionInfo getSpecificActionInfo() {
	   return this.specActionInfo;
   }

   /**
    * Returns the same value as getSoapMsgID.
    */
   public String getMsgID() {
      return this.msgID;
   }

}
