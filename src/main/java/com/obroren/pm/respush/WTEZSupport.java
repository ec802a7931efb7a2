/*
 * Drives a switch's web configuration from the command line. main reads a switch URL and a mode
 * (setup, manage or locpush). initPeer checks that the URL answers and binds the SecureSANManager
 * peer, and login authenticates through that manager and keeps the account for later steps. Setup
 * then posts zoning, basic-user, time, localization and out-of-box changes through HttpTransport,
 * ZoningWorker, PushLocFile and a telnet session, while manage prints an EZManager launch URL.
 * Failures surface as WTEZSupportException, whose code becomes the process exit status through
 * handleException, and the constructor sends all Debug tracing to a log file.
 */
package com.obroren.pm.respush;

import com.obroren.pm.respush.util.HttpTransport;
import com.obroren.pm.respush.util.ZoningWorker;
import com.obroren.wtcommon.debug.Debug;
import com.obroren.wtcommon.i18n.ResManager;
import com.obroren.wtcommon.net.Request;
import com.obroren.wtcommon.net.Response;
import com.obroren.wtcommon.secsan.SecureSANManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.JFrame;

/**
 * WTEZSupport manages tasks to configure WebTools.
 *
 * The common procedure to configure WebTools would be:
 *   1. create a WTEZSupport object and call <code>initPeer</code> with the switch URL;
 *   2. call <code>login</code> on the handling object;
 *   3. call different <code>setup</code> services to configure WebTools;
 *   4. call <code>getEZManagerUrl</code> to get the URL to manage switch, and
 *      call <code>logout</code> on the handling object.
 *
 */

public class WTEZSupport implements PushConstants{

	public static URL getSwitchURL(String swUrlStr){
		if(swUrlStr != null && (swUrlStr.startsWith("http://")|| swUrlStr.startsWith("https://"))){
			URL url= null;
			try{
				url = new URL(swUrlStr.trim());
				if(!reachSwitchURL(url)){
					throw new IllegalArgumentException("Invalid switch URL String, not reachable:"+swUrlStr);
				}
			}catch(MalformedURLException mue){
				Debug.printTrace(mue);
				throw new IllegalArgumentException("Invalid switch URL String:"+swUrlStr);
			}
			Debug.print("WTEZSupport","Switch URL=>"+url);
			return url;
		}else{
			throw new IllegalArgumentException("Invalid switch URL string:"+swUrlStr);
		}
	}

	/**
	 * Sends a single request for the config page. The three negative statuses and HTTP 404 or 500
	 * count as unreachable; any other status, including other HTTP errors, counts as reachable.
	 */
	public static boolean reachSwitchURL(URL url){
		boolean reach = true;
		Request req = new Request(WTCFG_PAGE, null);
		Response resp = req.send(url);
		int respStatus = resp.getStatus();
		switch (respStatus) {
        	case -5:
        	case -2:
        	case -1:
        	case 404:
        	case 500:
        		reach = false;
        		break;
        	default:
        		break;
        	}
		return reach;
	}

	/**
	 * Used both for the reachability probe and for reading and posting the WTSYSCFG block.
	 */
	private static final String WTCFG_PAGE = "wtsyscfg.html";

	private URL swUrl = null;
	private SecureSANManager ssmgr = null;
	private static WTEZSupport instance;
	private JFrame frame = new JFrame();
    /**
     * Fallback accounts that main uses when no account is given: admin for setup and locpush, user
     * for manage.
     */
    private String adminAcct = "admin";
    private String adminPwd = "password";
    private String userAcct = "user";
    private String userPwd = "password";
    /**
     * Set only after a successful login. pushLoc falls back to them for null arguments, and
     * disableOutOfBoxFlag uses them for its telnet session.
     */
    private String loginAcct = null;
    private String loginPwd = null;
	private PrintStream logStream = null;

	public WTEZSupport(){
      	setLogInfo();
	}

	/**
	 * Writes to ezsupport.log in the working directory and deletes any earlier file first, so each
	 * run starts empty. If that fails a temp file is used instead, and if that also fails debug
	 * output is switched off.
	 */
	private void setLogInfo(){
	      try{
	      	  File logfile = new File(System.getProperty("user.dir")+"/"+"ezsupport.log");
	          if(logfile.exists()){
	              logfile.delete();
	          	  logfile = new File(System.getProperty("user.dir")+"/"+"ezsupport.log");
	          }
	          logStream = new PrintStream(new FileOutputStream(logfile, true));
	      	  Debug.setPrintStream(logStream);
		      Debug.setDebug(true);
		      Debug.setSecsanDebugEnabled(false);
		      Debug.print("WTEZSupport","Start to log WTEZSupport at:"+(new Date(System.currentTimeMillis())));
	        }catch(Exception ioe){
	        	try{
		              File tempLog = File.createTempFile("ezsupport","log");
		          	  logStream = new PrintStream(new FileOutputStream(tempLog, true));
		      	      Debug.setPrintStream(logStream);
			          Debug.setDebug(true);
			          Debug.setSecsanDebugEnabled(false);
			          Debug.print("WTEZSupport","Start to log WTEZSupport at:"+(new Date(System.currentTimeMillis())));
	        	}catch(Exception e){
	        		System.err.println("WTEZSupport has no log set.");
	        		Debug.setDebug(false);
	        	}
	        }

	}

	/**
	 * Init WTEZSupport object.
	 *
	 * @param urlStr  switch URL in http://<switch-ip> format
	 * @throws WTEZSupportException
	 */
	public void initPeer(String urlStr) throws WTEZSupportException{
		// Must run before login, logout or getEZManagerUrl, because those use ssmgr, which is only
		// assigned here. Any failure, an unreachable URL included, becomes
		// Err_ReachSwitchIP_Failed.
		try{
			swUrl = getSwitchURL(urlStr);
			SecureSANManager.bindPeerName(urlStr);
		    ssmgr = SecureSANManager.getInstance();
		}catch(Exception e){
			Debug.printTrace(e);
			throw new WTEZSupportException(WTEZSupportException.Err_ReachSwitchIP_Failed,urlStr);
		}
	}

	/**
	 * Login the switch.
	 *
	 * @param account  the user account
	 * @param pwd      the password for the account
	 */
	public void login(String account, String pwd)
	                  throws WTEZSupportException{
		if(account==null||pwd==null){
			throw new IllegalArgumentException("Account and password cannot be null");
		}
		// Exceptions from verifyAuthen are only traced; success is decided solely by
		// isAuthenticated afterwards.
		try{
			String[] credentials = new String[2];
	        // User name
	        credentials[0] = account;
	        // Password
	        credentials[1] = pwd;
	        ssmgr.verifyAuthen(credentials);
	    }catch(Exception e){
	        Debug.printTrace(e);
	    }
		if(!ssmgr.isAuthenticated()){
			throw new WTEZSupportException(WTEZSupportException.Err_Login_Failed,"Login failed on account "+account);
		}
		// Kept for later steps that authenticate on their own rather than through the
		// SecureSANManager session.
		loginAcct = account;
		loginPwd = pwd;
	}

	/**
	 * Logout the session.
	 */
	public void logout(){
		ssmgr.logout();
	}

	/**
	 * Handle WTEZSupportException.
	 *
	 * @param e  the WTEZSupportException need to handle
	 */
   public void handleException(WTEZSupportException e){
	   // The process exits with the error code, so a login failure, for example, ends it with
	   // status 6.
	   System.out.println(e.getMessage());
	   System.exit(e.getErrorCode());
   }

	/**
	 * Enable basic user to manage switch.
	 */
	public void enableBasicUser() throws WTEZSupportException{
		try{
			// The body is one form field holding a WTSYSCFG block that sets only the basic-user
			// flag.
			String postStr = "wtsyscfg=--BEGIN WTSYSCFG\n"+
	    			         "webtools.basicuser.enabled=1\n" +
	    			         "--END WTSYSCFG";
			Map retm = HttpTransport.doPostHtml(swUrl, WTCFG_PAGE, postStr);
			if(HttpTransport.hasError(retm)){
		    	throw new WTEZSupportException(WTEZSupportException.Err_SetBasicUser_Failed);
		    }
        	Debug.print("WTEZSupport","Enable basic user is successful");
		}catch(WTEZSupportException e){
			throw e;
		}catch(Exception e){
	    	Debug.printTrace(e);
	    	throw new WTEZSupportException(WTEZSupportException.Err_SetBasicUser_Failed);
	    }
	}

	/**
	 * Check if the switch is out of box.
	 */
	public boolean isOutOfBoxSwitch() throws WTEZSupportException{
		try{
			Map retm = HttpTransport.doGetHtml(swUrl,WTCFG_PAGE);
			Map info = (Map)retm.get("WTSYSCFG");
		    // The switch counts as out of box when isOutOfBoxCfg contains a 1 anywhere. A missing
		    // block or field fails with Err_Unknown.
		    return(((String)info.get("isOutOfBoxCfg")).indexOf("1")>=0);
		}catch(Exception e){
		    Debug.printTrace(e);
		    throw new WTEZSupportException(WTEZSupportException.Err_Unknown,
		    		                       "Cannot know if the switch is out of box");
		}
	}

	/**
	 * Set the switch time base on the local time.
	 */
	public void setupSwitchTime() throws WTEZSupportException{
		try{
	        Map tmap = HttpTransport.doGetHtml(swUrl, "DynamicData.html");
	        Map map = (Map)tmap.get("SWITCH_INFO");
	        String stz = (String)map.get("timeZone");
	        if(stz==null){
	        	// if switch time zone is null, set it to UTC by default
	            stz = "UTC";
	        }
	        String rtz = "";
	        // A zone of the form Localtime plus offset becomes GMT with the sign reversed, so
	        // Localtime-5 becomes GMT+5. Other names only lose an Etc/ prefix, so Etc/UTC becomes
	        // UTC.
	        if (stz.indexOf("Localtime")<0){
	            rtz = stz.replaceAll("Etc/", "");
	        }else{
	            rtz = stz.replaceAll("Localtime", "GMT");
	            if (rtz.indexOf("-") > -1){
	              rtz = rtz.replace('-', '+');
	            } else if (rtz.indexOf("+") > -1){
	              rtz = rtz.replace('+', '-');
	            }
	        }
	        // TimeZone.getTimeZone returns GMT for an ID it does not recognise.
	        TimeZone swTZ = TimeZone.getTimeZone(rtz);
	        Debug.print("WTEZSupport","switch time zone str=" + rtz);
	        Debug.print("WTEZSupport","switch time zone=" + swTZ);
	        String swtime = (String)map.get("swTime");
	        // swTime is in seconds since the epoch, hence the multiply by 1000. The switch-side
	        // time is only logged and plays no part in what is posted.
	        long swTime = Long.parseLong(swtime.trim());
	        SimpleDateFormat sdFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
	        Calendar swCal = Calendar.getInstance(swTZ);
	        swCal.setTimeZone(swTZ);
	        swCal.setTimeInMillis(swTime * 1000);
	        Debug.print("WTEZSupport","switch time(s) in long = " + swTime);
	        sdFormat.setTimeZone(swTZ);
	        Debug.print("WTEZSupport","switch time=" + sdFormat.format(swCal.getTime()));

	        Calendar cal = Calendar.getInstance();
	        TimeZone localTZ = TimeZone.getDefault();
	        Debug.print("WTEZSupport","local time zone=" + localTZ);
	        long localTime = System.currentTimeMillis();
	        Debug.print("WTEZSupport","local time in long =" + localTime);
	        cal.setTimeZone(localTZ);
	        cal.setTimeInMillis(localTime);
	        sdFormat.setTimeZone(localTZ);
	        Debug.print("WTEZSupport","local time=" + sdFormat.format(cal.getTime()));
	        // The posted value is the local clock in epoch seconds. Epoch time does not depend on
	        // zone, so the switch receives the current instant; for example, 5000 ms gives 5.
	        long localSTime = cal.getTimeInMillis() / 1000;
	        Debug.print("WTEZSupport","local time(s) in long to switch =" + localSTime);

	        String postStr = "--BEGIN SWITCH_SETTING\n"
	                     + "switchTime="+ localSTime+ "\n"
	                     +"--END SWITCH_SETTING\n";
		    // Posted to SwitchSetting.html under the SwitchSetting field; an error in the reply
		    // map becomes Err_SetSwitchTime_Failed.
		    Map retm = HttpTransport.doPostHtml(swUrl, "SwitchSetting.html", "SwitchSetting", postStr);
		    if(HttpTransport.hasError(retm)){
		    	throw new WTEZSupportException(WTEZSupportException.Err_SetSwitchTime_Failed);
		    }
        	Debug.print("WTEZSupport","Set switch time successfully");
	    }catch(WTEZSupportException e){
	    	throw e;
	    }catch(Exception e){
        	Debug.printTrace(e);
        	throw new WTEZSupportException(WTEZSupportException.Err_SetSwitchTime_Failed);
        }
	}

	/**
	 * True when the platform string starts with any of the listed prefixes; enableHBAZone rejects
	 * other platforms.
	 */
	private boolean isEZSupported(String swType){
		if(swType.startsWith("32") ||swType.startsWith("34") ||swType.startsWith("44") ||
				swType.startsWith("58") ||swType.startsWith("71") ||
				swType.startsWith("66") || swType.startsWith("64")){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Enable default Zone config for HBA initiator ports.
	 */
	public void enableHBAZone() throws WTEZSupportException{
		ZoningWorker zw = ZoningWorker.getInstance();
		try{
	     	// The platform type is the text after swType= up to the end of that line in the raw
	     	// page; the offset 7 skips the key itself.
	     	String html = HttpTransport.doRawGetHtml(swUrl, "newSwitch.html");
	     	int idStart = html.indexOf("swType=");
	     	int idEnd = html.indexOf("\n",idStart);
	     	String swType = html.substring(idStart+7,idEnd).trim();
	     	if (swType != null && !isEZSupported(swType)){
	     		throw new Exception("Invalid switch platform:"+swType);
	     	}
	     	int[] initiators = zw.getInitiatorPorts();
			if(initiators == null || initiators.length < 1){
				if (!isEZSupported(swType)){
					throw new Exception("Invalid switch configure: There is no HBA port set.");
		    	}
		    }
	     	// Returns early when isCurrentZoneDefault(true) holds. commitDefaultZone runs only
	     	// when it holds for false, and a nonzero result from it is the only failure path, so
	     	// when neither check holds the method returns without changing anything.
	     	if(zw.isCurrentZoneDefault(true)){
	     	    return;
	     	}
	     	int ret = 0;
	     	if(zw.isCurrentZoneDefault(false)){
	     		ret = zw.commitDefaultZone(true);
	     	}

	     	if(ret != 0){
	     		throw new WTEZSupportException(WTEZSupportException.Err_SetHBAZone_Failed);
	     	}
	     }catch(WTEZSupportException e){
	     	 Debug.printTrace(e);
	         throw e;
	    }catch(Exception e){
	    	 Debug.printTrace(e);
	    	 throw new WTEZSupportException(WTEZSupportException.Err_SetHBAZone_Failed);
	    }
	}

	/**
	 * Push localization resources to switch. By default, it is the
	 * system default locale or the locale specified by user.
	 *
	 * @param user     the administrator account
	 * @param pwd      the administrator account password
	 * @param localeStr  two char string for locale
	 */
	public void pushLoc(String user, String pwd, String localeStr) throws WTEZSupportException{
	     // With no locale given, the push is skipped when the current ResManager locale is the
	     // default one. Otherwise its language is used, with the upper-cased country appended for
	     // zh, so zh with country tw gives zh_TW. A locale that is given is skipped when it
	     // contains the default language code anywhere.
	     if(localeStr == null){
		   if(ResManager.getLocale().equals(ResManager.getDefaultLocale())){
			   Debug.print("WTEZSupport", "No need to push localization resource");
	       	   return;
	       }else{
	               localeStr = ResManager.getLocale().getLanguage();
	               if(localeStr.equalsIgnoreCase("zh"))
	                    localeStr = localeStr + "_" + ResManager.getLocale().getCountry().toUpperCase();
	       }
	    }else if(localeStr.indexOf(ResManager.getDefaultLocale().getLanguage())>=0){
	    		Debug.print("WTEZSupport", "No need to push localization resource");
		       	return;
	    }
	    try{
	        Debug.print("WTEZSupport","Upload resource in locale:" + localeStr);
	       	// The port defaults to 80 when the URL has none, and null credentials fall back to the
	       	// ones stored by login. The session is logged out after the push.
	       	PushLocFile.pushLocalizedResources(localeStr,
	       	        swUrl.getHost(),
	       	        swUrl.getPort()==-1?"80":String.valueOf(swUrl.getPort()),
	       	        user==null? this.loginAcct:user,
	       		    pwd==null? this.loginPwd:pwd);
	       	logout();
	    }catch(Exception ex){
	    	Debug.printTrace(ex);
	        throw new WTEZSupportException(WTEZSupportException.Err_SetPushLoc_Failed);
	    }
	}

	/**
	 * Generate URL to manage switch.
	 *
	 * @return String  the URL to launch EZ to manage
	 */
	public String getEZManagerUrl() throws WTEZSupportException{
	    try {
	    	String urlStr =null;
	    	// When authenticated, the authorization header name and the URL-encoded authorization
	    	// data are added as a query parameter, so the launched page carries the session.
	    	// Otherwise only mode=applet is passed.
	    	if(ssmgr.isAuthenticated()){
	    		 urlStr = swUrl.toString()
		                + "/EZManager.html?" + ssmgr.getAuthorizationHeader()
		                + "=" + URLEncoder.encode(ssmgr.getAuthorizationData(ssmgr.getAuthenToken()))
		                +"&mode=applet";
	    	}else{
	    		urlStr = swUrl.toString()+"/EZManager.html?mode=applet";
	    	}
	        Debug.print("WTEZSupport","launchURL=>" + urlStr);
	        return urlStr;
	    } catch (Exception ex) {
	    	Debug.printTrace(ex);
	        throw new WTEZSupportException(WTEZSupportException.Err_GenerateURL_Failed);
	    }
	}

	/**
	 * Disable switch out-of-box flag.
	 */
	public void disableOutOfBoxFlag() throws WTEZSupportException{
		try{
			// Acts only on an out-of-box switch, and checks the flag again after the telnet
			// session, failing if it is still set.
			if(isOutOfBoxSwitch()){
				SwitchTelnetHandler swTelnet = new SwitchTelnetHandler(this.loginAcct,this.loginPwd);
				swTelnet.connect(swUrl.getHost());
				try{
			        // A login result of -1 fails, 1 makes the session set the password from the
			        // stored login account, and any other value carries on. The finally block
			        // closes the telnet session in every case.
			        switch(swTelnet.login()){
			        case -1:{
			        		throw new WTEZSupportException(WTEZSupportException.Err_DisableOutOfBox_Failed);
			        	}
			        case 1:{
			        		swTelnet.setPwdFromLogin(this.loginAcct,this.loginPwd);
			        		break;
			        	}
			        default:{

			        	}
			        }
				}finally{
					swTelnet.logout();
					swTelnet.disconnect();
				}
				if(isOutOfBoxSwitch()){
					throw new WTEZSupportException(WTEZSupportException.Err_DisableOutOfBox_Failed);
				}
			}
		}catch(WTEZSupportException e){
			Debug.printTrace(e);
			throw e;
		}catch(Exception e){
			Debug.printTrace(e);
			throw new WTEZSupportException(WTEZSupportException.Err_DisableOutOfBox_Failed);
		}
	}

	/**
	 * When the object is collected, restores Debug's print stream and logs out the session.
	 */
	protected void finalize() throws Throwable {
    try {
      Debug.resetPrintStream();
  	  logout();
    } finally {
      super.finalize();
    }
  }

  public static void printUsage() {
    System.out.println("Usage: java -classpath <classpath> com.obroren.pm.respush.WTEZSupport <http://switch-ip> <setup/manage/locpush> [<account> <pwd>][locale]");
    System.out.println("setup [<account> <password>] [locale]: To setup switch(\n   enable HBA zone, enable basic user,\n   set switch time, push localization, \n   disable out-of-box);\n   omit the login part, application uses\n   the factory default to login as admin");
    System.out.println("manage [<account> <password>]: To generate the URL to manage switch;\n   omit the login part, application uses\n   the factory default to login as user");
    System.out.println("locpush [<account> <password>] [locale]: Only to push the localization\n   to switch with input locale or system locale;\n   locale is in format of 2-char language code;\n   omit the login part, application uses the factory\n   default to login admin");
    return;

  }

	public static void main(String[] args) {

		String user;
	    String pwd;
        WTEZSupport support = new WTEZSupport();
		try{
            // Fewer than two arguments, or a first argument containing help, prints usage. Modes
            // are matched by substring in the order setup, manage, locpush, and an unmatched mode
            // does nothing.
            if(args.length<2 || args[0].indexOf("help")>=0){
              printUsage();
              return;
            }
			support.initPeer(args[0]);
			if(args[1].indexOf("setup")>=0){
		        // Four or more arguments supply the account; otherwise the stored admin account is
		        // used.
		        if(args.length>=4){
	        			user = args[2];
	        			pwd = args[3];
	        		}else{
	        			user = support.adminAcct;
	        			pwd = support.adminPwd;
	        	}
		        support.login(user,pwd);
			    support.enableHBAZone();
			    support.enableBasicUser();
			    support.setupSwitchTime();
			    // The session is logged out before pushLoc, which hands the account and password
			    // to PushLocFile directly. With three arguments the third is the locale, and with
			    // five the fifth is.
			    support.logout();
			    if(args.length==3){
			        support.pushLoc(user,pwd,args[2]);
			    }else if(args.length==5){
			    	support.pushLoc(user,pwd,args[4]);
			    }else{
			    	support.pushLoc(user,pwd,null);
			    }
			    // Uses the account stored by the earlier login for its telnet session.
			    support.disableOutOfBoxFlag();
			    support.logout();
			    System.out.println("Switch is set up successfully !");
			    System.exit(0);
			}else if(args[1].indexOf("manage")>=0){
				 try{
		             if(args.length>=4){
		                 support.login(args[2],args[3]);
		              }else{
		            	 support.login(support.userAcct,support.userPwd);
		              }
				  }catch(Exception e){
					 // A failed login still yields an unauthenticated URL
				    Debug.printTrace(e);
				  }
				  System.out.println(support.getEZManagerUrl());
				  System.exit(0);
			}else if(args[1].indexOf("locpush")>=0){
				// 3 args give a locale with the default admin account, 4 give an account with the
				// system locale, and 5 give both. Anything else uses the default admin account and
				// the system locale.
				switch(args.length){
				case 3:{
			        support.pushLoc(support.adminAcct,support.adminPwd,args[2]);
					break;
				}
				case 4:{
					support.pushLoc(args[2],args[3],null);
					break;
				}
				case 5:{
					support.pushLoc(args[2],args[3],args[4]);
					break;
				}
				default:{
					support.pushLoc(support.adminAcct,support.adminPwd,null);
					break;
				}
				}
		        System.out.println("Localization push is successful !!");
				support.logout();
				System.exit(0);
			}
		}catch(WTEZSupportException e){
                    Debug.printTrace(e);
		    support.handleException(e);
		}catch(Exception e){
		    Debug.printTrace(e);
		    support.handleException(new WTEZSupportException(WTEZSupportException.Err_Unknown,e.getMessage()));
		}
	}
}
