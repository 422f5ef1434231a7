/*
 * Wraps one reflected handler Method, with a default receiver and a label, so that module
 * callbacks can be fired with fixed argument shapes such as client requests, HTTP streaming
 * sessions, packetizer events and key info. Each invoke overload packs its own parameters into an
 * Object[] in declared order and calls Method.invoke, so the handler's parameter list must match
 * that order and count. Exceptions from the handler or from reflection are caught, unwrapped to
 * their cause and logged with the label and the top stack frame, then printed. None are rethrown,
 * so callers cannot tell whether a call succeeded.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	
	/**
	 * Stored by the constructor alongside the method; the invoke overloads work only from method
	 * and target.
	 */
	Class targetClass = null;
	/**
	 * The handler that every overload calls; its parameter types decide which overload may be used
	 * with it, since a mismatch surfaces only as a logged IllegalArgumentException.
	 */
	Method method = null;
	/**
	 * Label written into every error log line so a failure can be traced to the handler it came
	 * from.
	 */
	String name = null;
	/**
	 * Receiver for every overload except the one taking an explicit receiver; for a static method
	 * Method.invoke ignores it, so null works there.
	 */
	Object target = null;
	
	/**
	 * References are stored without checks, so a null method is only noticed when invoke runs: the
	 * NullPointerException is thrown inside the try and is logged like any handler failure.
	 */
	public ModuleFunction(Class targetClass, Method method,String name,Object target)
	{
		this.targetClass = targetClass;
		this.method = method;
		this.name = name;
		this.target = target;
	}
		
	/**
	 * The handler receives the function name as an extra first argument, so it must declare four
	 * parameters: String, IClient, RequestFunction, AMFDataList.
	 */
	public void invoke(String function_name,IClient client,RequestFunction function,AMFDataList params) 
	{
		try {
			this.method.invoke(this.target,new Object[]{function_name, client, function, params});
		} catch (Exception e) {
			
			// report the exception thrown by the invoked method rather than the reflection wrapper
			Throwable rte = null;
			// An InvocationTargetException carries the handler's own exception as its cause; an
			// IllegalArgumentException for a wrong argument count usually has no cause, so it is
			// logged itself.
			if(e.getCause()!=null)
				rte = e.getCause();
			else
				rte = e;

			
			// Fixed fallback text from FileChunk.getChars, kept only when the throwable has no
			// stack frames.
			String callerInfo = FileChunk.getChars(15*43,"phlff}e");
			StackTraceElement[] stackTraceElements = rte.getStackTrace();
			// The JVM may return an empty stack trace, for example when frames are omitted, so
			// element 0 is read only after this check.
			if(stackTraceElements!=null && stackTraceElements.length>0)
			{		
				callerInfo = stackTraceElements[0].getClassName()+"."+stackTraceElements[0].getMethodName()+"("+stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";
			}
			
			// The message joins fixed texts with the label, the exception's toString and the frame
			// string, and is logged at error level.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(33+80,"8<%;>3\u007f")+name+FileChunk.getChars(885/167,",<'")+rte.toString()+Base64.copyValueOf("9$",403/115)+callerInfo);
			// The full trace goes to standard error as well, since the log line holds only the top
			// frame.
			rte.printStackTrace();

		}
	}


	/**
	 * The handler runs on receiver, not on this.target, so the same Method can serve many receivers.
	 * receiver must be an instance of the method's declaring class unless the method is static.
	 */
	public void invoke(IClient client,RequestFunction function,AMFDataList params,Object receiver) 
	{
		try {
			// Passing receiver instead of this.target lets one ModuleFunction serve several module
			// instances; a null receiver for an instance method fails here and is logged.
			this.method.invoke(receiver,new Object[]{client, function, params});
		} catch (Exception e) {
			
			Throwable rte = null;
			if(e.getCause()!=null)
				rte = e.getCause();
			else
				rte = e;

			String callerInfo = Base64.copyValueOf("phlff}e",334/57);
			StackTraceElement[] stackTraceElements = rte.getStackTrace();
			if(stackTraceElements!=null && stackTraceElements.length>0)
			{		
				callerInfo = stackTraceElements[0].getClassName()+"."+stackTraceElements[0].getMethodName()+"("+stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";
			}
			
			// Same log layout as the other overloads, so failures from per-receiver calls read
			// alike in the log.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.copyValueOf("f~g}xq=",57*7)+name+Base64.copyValueOf(",<'",782/134)+rte.toString()+FileChunk.getChars(787/222,"9$")+callerInfo);
			rte.printStackTrace();

		}
	}	
	
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp) 
	{
		try {
			// Handler must take exactly a Cupertino session, request and response in that order.
			this.method.invoke(this.target,new Object[]{httpSession, req, resp});
		} catch (Exception e) {
			
			Throwable rte = null;
			if(e.getCause()!=null)
				rte = e.getCause();
			else
				rte = e;

			String callerInfo = FileChunk.getChars(-1-59,"1+-)'>$");
			StackTraceElement[] stackTraceElements = rte.getStackTrace();
			if(stackTraceElements!=null && stackTraceElements.length>0)
			{		
				callerInfo = stackTraceElements[0].getClassName()+"."+stackTraceElements[0].getMethodName()+"("+stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.copyValueOf("`d}cfk'",37*53)+name+Base64.copyValueOf("*>%",773/207)+rte.toString()+FileChunk.getChars(41*51,"1,")+callerInfo);
			rte.printStackTrace();

		}
	}
	
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp,byte [] cmdBytes) 
	{
		try {
			// Same as the three-argument Cupertino form plus the command bytes as a fourth
			// parameter.
			this.method.invoke(this.target,new Object[]{httpSession, req, resp,cmdBytes});
		} catch (Exception e) {
			
			Throwable rte = null;
			if(e.getCause()!=null)
				rte = e.getCause();
			else
				rte = e;

			String callerInfo = Base64.copyValueOf("phlff}e",1438/254);
			StackTraceElement[] stackTraceElements = rte.getStackTrace();
			if(stackTraceElements!=null && stackTraceElements.length>0)
			{		
				callerInfo = stackTraceElements[0].getClassName()+"."+stackTraceElements[0].getMethodName()+"("+stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.copyValueOf("ecx`{t:",-7- -19)+name+Base64.copyValueOf("we ",13-15)+rte.toString()+Base64.copyValueOf("yd",51*49)+callerInfo);
			rte.printStackTrace();

		}
	}	

	/**
	 * Differs from the Cupertino overload only in the session type, so a call passing a literal
	 * null session cannot pick between them and will not compile without a cast.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp) 
	{
		try {
			this.method.invoke(this.target,new Object[]{httpSession, req, resp});
		} catch (Exception e) {
			
			Throwable rte = null;
			if(e.getCause()!=null)
				rte = e.getCause();
			else
				rte = e;

			String callerInfo = Base64.copyValueOf("phlff}e",1373/235);
			StackTraceElement[] stackTraceElements = rte.getStackTrace();
			if(stackTraceElements!=null && stackTraceElements.length>0)
			{		
				callerInfo = stackTraceElements[0].getClassName()+"."+stackTraceElements[0].getMethodName()+"("+stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";				
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.copyValueOf("v.7-(!m",-21+84)+name+FileChunk.getChars(47*9,".2)")+rte.toString()+Base64.copyValueOf("1,",55*45)+callerInfo);
			rte.printStackTrace();

		}
	}	
	
	public void invoke(HTTPStreamerSessionCupertino httpSession, byte [] cmdBytes) 
	{
		try {
			// Two-argument form for a Cupertino session with command bytes and no request or
			// response.
			this.method.invoke(this.target,new Object[]{httpSession, cmdBytes});
		} catch (Exception e) {
			
			Throwable rte = null;
			if(e.getCause()!=null)
				rte = e.getCause();
			else
				rte = e;

			String callerInfo = FileChunk.getChars(59*19,"4,(**1)");
			StackTraceElement[] stackTraceElements = rte.getStackTrace();
			if(stackTraceElements!=null && stackTraceElements.length>0)
			{		
				callerInfo = stackTraceElements[0].getClassName()+"."+stackTraceElements[0].getMethodName()+"("+stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";				
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.copyValueOf("8<%;>3\u007f",112+97)+name+Base64.copyValueOf("*>%",358/97)+rte.toString()+FileChunk.getChars(773/114,"<'")+callerInfo);
			rte.printStackTrace();

		}
	}	
	


	public void invoke(HTTPStreamerSessionCupertino httpSession,IHTTPStreamerCupertinoIndex indexFile, CupertinoEncInfo cupertinoEncInfo,long chunkSizeMS,int chunkIndex) 
	{
		try {
			// chunkSizeMS and chunkIndex are boxed to Long and Integer here; Method.invoke unboxes
			// them again, so the handler may declare primitive long and int parameters, e.g. 10000
			// arrives as long 10000.
			this.method.invoke(this.target,new Object[]{httpSession, indexFile, cupertinoEncInfo,chunkSizeMS,chunkIndex});
		} catch (Exception e) {
			
			Throwable rte = null;
			if(e.getCause()!=null)
				rte = e.getCause();
			else
				rte = e;

			String callerInfo = Base64.copyValueOf("phlff}e",383/65);
			StackTraceElement[] stackTraceElements = rte.getStackTrace();
			if(stackTraceElements!=null && stackTraceElements.length>0)
			{		
				callerInfo = stackTraceElements[0].getClassName()+"."+stackTraceElements[0].getMethodName()+"("+stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(432/98,"mkphcl\"")+name+FileChunk.getChars(60+29,"p`{")+rte.toString()+Base64.copyValueOf("+2",57*57)+callerInfo);
			rte.printStackTrace();

		}		
	}
	
	public void invoke(HTTPStreamerSessionSanJose httpSession,byte [] cmdBytes) 
	{
		try {
			// SanJose counterpart of the session plus command bytes form.
			this.method.invoke(this.target,new Object[]{httpSession, cmdBytes});
		} catch (Exception e) {
			
			Throwable rte = null;
			if(e.getCause()!=null)
				rte = e.getCause();
			else
				rte = e;

			String callerInfo = FileChunk.getChars(11+38,"d|xzzay");
			StackTraceElement[] stackTraceElements = rte.getStackTrace();
			if(stackTraceElements!=null && stackTraceElements.length>0)
			{		
				callerInfo = stackTraceElements[0].getClassName()+"."+stackTraceElements[0].getMethodName()+"("+stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";				
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(28+119,"zzcy|}1")+name+FileChunk.getChars(38-20,";)4")+rte.toString()+Base64.copyValueOf("to",115+123)+callerInfo);
			rte.printStackTrace();

		}
	}
	
	public void invoke(IApplicationInstance appinstance,String name,byte [] data) 
	{
		try {
			// The name parameter is passed to the handler as data and is not the label.
			this.method.invoke(this.target,new Object[]{appinstance, name, data});
		} catch (Exception e) {
			
			Throwable rte = null;
			if(e.getCause()!=null)
				rte = e.getCause();
			else
				rte = e;

			String callerInfo = FileChunk.getChars(59*33,"nrvppwo");
			StackTraceElement[] stackTraceElements = rte.getStackTrace();
			if(stackTraceElements!=null && stackTraceElements.length>0)
			{		
				callerInfo = stackTraceElements[0].getClassName()+"."+stackTraceElements[0].getMethodName()+"("+stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";
			}
			
			// this.name is required here because the name parameter hides the field; a bare name
			// would log the argument instead of the handler label.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.copyValueOf("6nwmha-",49*47)+this.name+Base64.copyValueOf("$4/",51+-38)+rte.toString()+Base64.copyValueOf("yd",4- -63)+callerInfo);
			rte.printStackTrace();

		}		
	}
	
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer,String name,CupertinoEncInfo cupertinoEncInfo,long chunkSizeMS,int numberIndexes) 
	{
		try {
			// numberIndexes is boxed to Integer and chunkSizeMS to Long before the call, in the
			// same way as the chunk overload.
			this.method.invoke(this.target,new Object[]{liveStreamPacketizer, name, cupertinoEncInfo,chunkSizeMS,numberIndexes});
		} catch (Exception e) {
			
			Throwable rte = null;
			if(e.getCause()!=null)
				rte = e.getCause();
			else
				rte = e;

			String callerInfo = FileChunk.getChars(986/161,"sicge|b");
			StackTraceElement[] stackTraceElements = rte.getStackTrace();
			if(stackTraceElements!=null && stackTraceElements.length>0)
			{		
				callerInfo = stackTraceElements[0].getClassName()+"."+stackTraceElements[0].getMethodName()+"("+stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";
			}
			
			// Uses this.name for the same reason as the data overload: the parameter name hides
			// the field.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.copyValueOf("?9.61>t",-56- -14)+this.name+FileChunk.getChars(781/159,"-?&")+rte.toString()+FileChunk.getChars(51*55,"ov")+callerInfo);
			rte.printStackTrace();

		}
	}

		public void invoke(HTTPStreamerSessionSmoothStreamer httpSession,PlayReadyKeyInfo keyInfo) 
		{
			try {
				// Handler must take a Smooth Streaming session followed by the PlayReady key info.
				this.method.invoke(this.target,new Object[]{httpSession, keyInfo});
			} catch (Exception e) {
				
				Throwable rte = null;
				if(e.getCause()!=null)
					rte = e.getCause();
				else
					rte = e;

				String callerInfo = Base64.copyValueOf("4,(**1)",51*27);
				StackTraceElement[] stackTraceElements = rte.getStackTrace();
				if(stackTraceElements!=null && stackTraceElements.length>0)
				{		
					callerInfo = stackTraceElements[0].getClassName()+"."+stackTraceElements[0].getMethodName()+"("+stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";
				}
				
				WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.copyValueOf("jjsilm!",682 / 186)+name+FileChunk.getChars(105+28,",<'")+rte.toString()+Base64.copyValueOf("?&",543/93)+callerInfo);
				rte.printStackTrace();

			}
		}	
		
		
		public void invoke(IApplicationInstance appinstance,String name,PlayReadyKeyInfo keyInfo) 
		{
			try {
				// Like the data overload, but the third argument is key info rather than bytes.
				this.method.invoke(this.target,new Object[]{appinstance, name, keyInfo});
			} catch (Exception e) {
				
				Throwable rte = null;
				if(e.getCause()!=null)
					rte = e.getCause();
				else
					rte = e;

				String callerInfo = FileChunk.getChars(7*33,"2&\"$$;#");
				StackTraceElement[] stackTraceElements = rte.getStackTrace();
				if(stackTraceElements!=null && stackTraceElements.length>0)
				{		
					callerInfo = stackTraceElements[0].getClassName()+"."+stackTraceElements[0].getMethodName()+"("+stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";
				}
				
				// Logs the handler label through this.name, not the name argument.
				WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.copyValueOf("jjsilm!",9*43)+this.name+Base64.copyValueOf("9+2",25-9)+rte.toString()+FileChunk.getChars(-2-59,"yd")+callerInfo);
				rte.printStackTrace();

			}		
		}
				
	public void invoke(IClient client,RequestFunction function,AMFDataList params) 
	{
		try {
			// Three-argument client form; unlike the four-argument one it passes no function name,
			// so the handler must not declare a leading String.
			this.method.invoke(this.target,new Object[]{client, function, params});
		} catch (Exception e) {
			
			Throwable rte = null;
			if(e.getCause()!=null)
				rte = e.getCause();
			else
				rte = e;

			String callerInfo = Base64.copyValueOf("0(,&&=%",-59- -32);
			StackTraceElement[] stackTraceElements = rte.getStackTrace();
			if(stackTraceElements!=null && stackTraceElements.length>0)
			{		
				callerInfo = stackTraceElements[0].getClassName()+"."+stackTraceElements[0].getMethodName()+"("+stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.copyValueOf("9?$<?0~",-52- -4)+name+Base64.copyValueOf("nri",-22-3)+rte.toString()+FileChunk.getChars(41*61,"\u007ff")+callerInfo);
			rte.printStackTrace();

		}
	}
	
	/**
	 * Wrapping arg in a new Object[] keeps it a single argument even when arg is itself an
	 * Object[]. Passed bare, it would be spread as the argument list.
	 */
	public void invoke(Object arg) 
	{
		try {
			// The handler must declare exactly one parameter that accepts arg's runtime type; a
			// null arg fits any reference parameter but not a primitive one.
			this.method.invoke(this.target,new Object[]{arg});
		} catch (Exception e) {
			
			Throwable rte = null;
			if(e.getCause()!=null)
				rte = e.getCause();
			else
				rte = e;

			String callerInfo = FileChunk.getChars(-1- -53,"a{}ywnt");
			StackTraceElement[] stackTraceElements = rte.getStackTrace();
			if(stackTraceElements!=null && stackTraceElements.length>0)
			{		
				callerInfo = stackTraceElements[0].getClassName()+"."+stackTraceElements[0].getMethodName()+"("+stackTraceElements[0].getFileName()+":"+stackTraceElements[0].getLineNumber()+")";
			}
			
			// Uses the field name directly, since this overload has no parameter that hides it.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.copyValueOf("+-2*-\"`",83-17)+name+FileChunk.getChars(71-67,"-?&")+rte.toString()+FileChunk.getChars(43-25,"(3")+callerInfo);
			rte.printStackTrace();

		}
	}

}
