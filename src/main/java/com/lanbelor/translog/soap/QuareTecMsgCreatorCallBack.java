/*
 * A SOAP message creation callback that, before a message is saved, runs each STLContentHandler
 * listed under the SoapContentProcessors code item of the STL config, passing the STL and the add
 * flag, then forwards to an optional additional callback. afterSaveChanges does nothing but
 * forward to that additional callback.
 */
package com.lanbelor.translog.soap;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.soap.SoapMsgCreatorCallBack;
import com.lanbelor.translog.log.cfg.STLConfig;
import com.lanbelor.translog.log.cfg.STLContentHandler;
import com.lanbelor.translog.log.msg.STL;

import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.util.List;

public class QuareTecMsgCreatorCallBack implements SoapMsgCreatorCallBack {
	
	private STL stl;
	private boolean add;
	private SoapMsgCreatorCallBack additionalCallBack = null;
	
	public QuareTecMsgCreatorCallBack(STL stl, boolean add) {
		this.stl = stl;
		this.add = add;
	}
	
	public QuareTecMsgCreatorCallBack(STL stl, boolean add, SoapMsgCreatorCallBack additionalCallBack) {
		this.stl = stl;
		this.add = add;
		this.additionalCallBack = additionalCallBack;
	}

	@Override
	public void beforeSaveChanges(SOAPMessage msg) throws SOAPException {
		
		// With no config, no SoapContentProcessors item or a null child list, the method returns
		// without running any handler or the additional callback's beforeSaveChanges.
		STLConfig cfg = stl.cfg();
		if(cfg != null) {
			
			CodeItem ci = null;
			
			try {
				ci = cfg.getCI("SoapContentProcessors");
			} catch (CodeSystemException e) {
				throw new SOAPException(e);
			}
			
			if(ci == null) {
				stl.trace("SoapContentProcessors are null - do not handleContent");
				return;
			}
			
			List<CodeObject> cos = ci.getChilds();
			if(cos != null) {
				stl.trace("SoapContentProcessors are not null - having :"+cos.size() +", STLContentHandler");
				for(CodeObject co : cos) {
					// Each child code object is cast to STLContentHandler; a child of another type
					// throws ClassCastException, which is wrapped in SOAPException like any
					// handler failure. The first failure ends the loop, so later handlers and the
					// additional callback do not run.
					try {
						((STLContentHandler)co).handleContent(msg, stl, add);
					} catch (Exception e) {
						throw new SOAPException(e);
					}
				}
				if(additionalCallBack != null) {
					additionalCallBack.beforeSaveChanges(msg);
				}
			}
		}
		else {
			stl.trace("STLConfig is null - unable to handleContent with SoapContentProcessors");
		}
	}

	@Override
	public void afterSaveChanges(SOAPMessage msg) throws SOAPException {
		if(additionalCallBack != null) {
			additionalCallBack.afterSaveChanges(msg);
		}
	}

}
