/*
 * Reads or writes a context identifier in a SOAP header, keeping it on an STL object. On add, it
 * takes the identifier the STL already holds, or falls back to the header message ID, and appends
 * a tsctx:context element carrying it as the id attribute. On read, an identifier already on the
 * STL is left untouched. Otherwise the id attribute of the first context element in the
 * tiani.spirit.ctx namespace becomes the identifier and the message ID becomes the reference, or
 * the message ID itself is used when no such element exists.
 */
package com.lanbelor.translog.soap;

import com.lanbelor.translog.log.cfg.STLContentHandler;
import com.lanbelor.translog.log.msg.STL;

import java.io.IOException;

import javax.xml.namespace.QName;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPHeader;
import jakarta.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SpiritContextCallBackBase extends STLContentHandler<SOAPMessage>
{

	public final static String ELGA_CONTEXT_ID = "ElgaContextID";

	private static final long serialVersionUID = -2024616435760019025L;

	@Override
	public void handleContent( final SOAPMessage content, STL stl, boolean add ) throws Exception
	{
		stl.trace( "SpiritContextCallBack - start handleContent - is add :" + add );

		// The message ID is fetched before branching because both the add and the read paths fall
		// back to it.
		String msgID = QuareTecUtil.getSOAPHeaderMsgID( content.getSOAPHeader(), true );

		if ( add )
		{
			String contextID = getContextID( stl, content, msgID );

			stl.debug( "SpiritContextCallBack - add - contextID :" + contextID );

			/*
			 * content added Spirit context-identifier
			 */
			SOAPHeader soapHeader = content.getSOAPHeader();
			// The prefix is declared before addChildElement so "tsctx" resolves to the same
			// namespace that the read path searches.
			soapHeader.addNamespaceDeclaration( "tsctx", "tiani.spirit.ctx" );
			SOAPElement context = soapHeader.addChildElement( "context", "tsctx" );
			context.addAttribute( new QName( "id" ), contextID );
		}
		else
		{

			/*
			 * if Spirit contextID already set by other callback then do not continue
			 */
			if ( stl.contextID() != null )
			{
				stl.debug( "SpiritContextCallBack - contextID already set :" + stl.contextID() + ", do not overwrite" );

				return;
			}

			NodeList nl = content.getSOAPHeader().getElementsByTagNameNS( "tiani.spirit.ctx", "context" );

			int len = nl.getLength();

			// For example, with no context element in the header, contextID becomes msgID and
			// contextRefID is left unset.
			if ( len == 0 )
			{
				stl.trace( "SpiritContextCallBack - read - " + "DID not receive tsctx information in the SoapHeader - setMsgID as contextID" );
				stl.contextID( msgID );
			}
			else
			{
				// Only the first match is used; any further context elements are ignored.
				Element context = (Element)nl.item( 0 );

				stl.contextID( context.getAttribute( "id" ) );
				stl.contextRefID( msgID );

				stl.trace( "SpiritContextCallBack - read - received contextID :" + stl.contextID() + ", contextRefID :" + stl.contextRefID() );

			}

		}

	}


	/**
	 * build contextID if in stl not set
	 * by default
	 * set Header MessageID as contextID
	 * 
	 * @param stl
	 * @param soap
	 * @param msgID
	 * @return
	 * @throws SOAPException 
	 * @throws IOException
	 */
	protected String getContextID( STL stl, SOAPMessage soap, String msgID ) throws SOAPException, IOException
	{
		String contextID = stl.contextID();

		// Storing msgID on the STL here means later callbacks find the identifier already set.
		if ( contextID == null )
		{
			contextID = msgID;
			stl.contextID( contextID );

			stl.debug( "SpiritContextCallBack - use Spirit context-identifier '" + contextID + "' from 'SoapMessageID'" );
		}
		else
			stl.debug( "SpiritContextCallBack - use Spirit context-identifier '" + contextID + "' from STL" );

		return contextID;
	}
}
