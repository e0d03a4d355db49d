/*
 * Log content for an incoming HTTP servlet request. add copies request data into fields while the
 * request is live and registers each forwarded-for entry, then the remote address, as init hosts.
 * It also logs a one-line summary, stores a lower-cased header map as an STL property, and indexes
 * the remote host and URL. write later renders the captured method, address, URL and query, and
 * re-reads all request attributes and headers into plain text. Reading back is unsupported.
 */
package com.lanbelor.translog.soap.contents;

import com.lanbelor.generalpurpose.utils.java.JavaTool;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLContentTypes;
import com.lanbelor.translog.log.obj.STLInitHost;
import com.lanbelor.translog.log.obj.STLLevel;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * The stl content for a {@link HttpServletRequest},<br/>
 * prints all header and some information like the uri.
 */
public class STLHttpRqContent extends STLContent<HttpServletRequest> {

   /**
    * Property key under which add stores the header map; its keys are lower-cased header names, so
    * lookups must use lower case.
    */
   public static final String HTTP_INPUT_HEADER_MAP = "HttpInputHeader"; 
   private String remoteHost;
   private String remoteAdr;
   private String requestURL;
   private String requestURI;
   private String httpMethod;
   private String queryString;
   private String protocol;
   private String contextPath;
   private String servletPath;
   private String target;
   private String xForwardedFor;
   private String contentType;

   /**
    * Constructor for a {@link HttpServletRequest} content instance for STL.
    * @param rq  the {@link HttpServletRequest} you want to log.
    * @param description a personal hint.
    */
   public STLHttpRqContent(HttpServletRequest rq, String description){
      super(rq, description);
   }
   
   
   @Override
   public String add(STL l, STLLevel level) {
      super.add(l, level);
      this.remoteHost = content.getRemoteHost();
      this.remoteAdr = content.getRemoteAddr();
      this.protocol = content.getProtocol();
      this.requestURL = ""+content.getRequestURL();
      // The concatenation turns the returned StringBuffer into a String, and a null URL into the
      // text 'null'.
      this.requestURI = content.getRequestURI();
      this.httpMethod = content.getMethod();
      this.queryString = content.getQueryString();
      this.contextPath = content.getContextPath();
      this.servletPath = content.getServletPath();
      // Example: context path '/app' with servlet path '/soap' gives '/app/soap'; a null servlet
      // path gives just '/app'.
      this.target = this.contextPath + (this.servletPath != null ? this.servletPath : "");
      this.contentType = content.getContentType();
      this.xForwardedFor = content.getHeader("x-forwarded-for");
      // The header can list several hops separated by commas; 'a, b' registers 'a' and then 'b',
      // each trimmed, before the direct remote address.
      if (this.xForwardedFor != null && this.xForwardedFor.trim().length() > 0) {
    	  String[] xForA =  this.xForwardedFor.split(",");
    	  for (String forH : xForA) {
    	     l.addInitHost(forH.trim());
    	  }
      }
      // remoteAdr is trimmed without a null check, so the container must supply a remote address.
      l.addInitHost(new STLInitHost(this.remoteAdr.trim()));
      
      l.info("<---> HttpServletRequest <---> "+content.getProtocol()+" from '"+(this.xForwardedFor != null ? this.xForwardedFor+", " : "")+this.remoteHost+"' to '"+this.requestURL+"' with method '"+this.httpMethod+"' content :"+content.getContentType()+"/Len:"+content.getContentLength()+".bytes");
      @SuppressWarnings("unchecked")
      Enumeration<String> en = content.getHeaderNames();
      Map<String, String> map = new HashMap<>();
      while (en.hasMoreElements()) {
    	  String tag = ""+en.nextElement();
    	  // Names that differ only in case map to one key, and the later one overwrites. getHeader
    	  // returns a single value, so only the first value of a repeated header is kept.
    	  map.put(tag.toLowerCase(), content.getHeader(tag));
      }
      l.addProp(HTTP_INPUT_HEADER_MAP, map);
      l.debug("HttpServletRequest - Target is: "+this.target);
      
      l.addIndexIDs(this.remoteHost);
      l.addIndexText(this.requestURL);
      
      return null;
   }

   public byte[] write(STL l) {
      try {
         // Any exception while rendering is logged as its stack trace text instead of being
         // thrown.
         return writeHttpHeader();
      }
      catch (Exception e) {
         e.printStackTrace();
         return JavaTool.stacktraceToString(e).getBytes();
      }
   }
   
   
   /**
    * Method, address, URL and query come from fields set by add, so they print as 'null' if add
    * has not run. Attributes and headers are read from the request at call time.
    */
   public byte[] writeHttpHeader() {
      StringBuffer httpHeader = new StringBuffer();
      httpHeader.append("\n");
      httpHeader.append(this.httpMethod+" from '"+this.remoteAdr+"' to "+this.requestURL+"\n");
      httpHeader.append("queryStr :"+this.queryString+"\n");
      @SuppressWarnings("unchecked")
      Enumeration<String> en = content.getAttributeNames();
      while (en.hasMoreElements()) {
         String tag = ""+en.nextElement();
         httpHeader.append("Attribute '"+tag+"' :"+content.getAttribute(tag)+"\n");
      }
      @SuppressWarnings("unchecked")
      Enumeration<String> eI = content.getHeaderNames();
      while (eI.hasMoreElements()) {
         String tag = ""+eI.nextElement();
         httpHeader.append("Header '"+tag+"' :"+content.getHeader(tag)+"\n");
      }
      httpHeader.append("\n");
      // getBytes() encodes with the platform default charset.
      return httpHeader.toString().getBytes();
   }

   @Override
   public HttpServletRequest read(byte[] out) {
      throw new IllegalArgumentException("QuareTecContent - read not impl");
   }

   public String getType() {
      return STLContentTypes.HTTPRq.name();
   }

   public String getRemoteHost() {
      return this.remoteHost;
   }

   public String getRemoteAddr() {
      return this.remoteAdr;
   }

   public String getRequestURL() {
      return this.requestURL;
   }

   public String getRequestURI() {
      return this.requestURI;
   }

   public String getHttpMethod() {
      return this.httpMethod;
   }

   public String getQueryString() {
      return this.queryString;
   }

   public String getProtocol() {
      return this.protocol;
   }

   public String getTarget() {
      return this.target;
   }

   public String getXForwardedFor() {
      return this.xForwardedFor;
   }

   public String getContentType() {
      return this.contentType;
   }

}
