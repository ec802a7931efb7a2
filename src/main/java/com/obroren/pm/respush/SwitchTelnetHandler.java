/*
 * Drives a Telnet session to a switch through TelnetIO, registering itself as TelnetIO's status
 * peer. After connect succeeds, send and receive move text. Both only work while the connected
 * flag is set, and any I/O error drops the session. expect polls receive until a given string
 * shows up, and login, niceLogin, setPwdFromLogin and logout use it to script prompt-and-reply
 * exchanges. The user and password given to the constructor are used by login; setPwdFromLogin
 * takes its own account and password.
 */
package com.obroren.pm.respush;

import com.obroren.pm.respush.util.StatusPeer;
import com.obroren.pm.respush.util.TelnetIO;
import com.obroren.wtcommon.debug.Debug;

import java.io.IOException;
import java.util.Vector;

class SwitchTelnetHandler implements StatusPeer {
    private TelnetIO telnet = null;
    private boolean connected = false;
    private String user;
    private String pwd;
    /**
     * Milliseconds slept between polls in expect.
     */
    private long interval = 1000L;
    /**
     * Number of polls per expect; with a 1000 ms interval this gives about 15 seconds.
     */
    private int maxWait = 15; // seconds
    /**
     * Number of rounds for login, niceLogin's prompt wait, and the final prompt recovery in
     * setPwdFromLogin.
     */
    private int maxTry = 3;
    //
    //  Constructor
    //
    public SwitchTelnetHandler(String user, String pwd) {
        if ( user == null || pwd == null) {
            throw new IllegalArgumentException("Invalid parameters");
        }

        this.user = user;
        this.pwd  = pwd;
    }

    //
    //  Connection
    //
    public boolean connect (String host) {
        Debug.print("telnet", "connect to=>"+host);

        if (host == null || host.length() == 0) {
            return false;
        }

        // A second connect while connected is refused rather than reopening the session.
        if (connected) {
            return false;
        }

        try {
            // Drops any leftover TelnetIO, for example one kept after an earlier disconnect,
            // before creating a new one.
            if (telnet != null) {
                try {
                    telnet.disconnect();
                    telnet = null;
                } catch (IOException ioe) {
                }
            }
            telnet = new TelnetIO();
            telnet.setPeer(this);
            try {
                telnet.connect(host);
                connected = true;
                return true;
            } catch (IOException ioe) {
                telnet = null;
                Debug.printTrace(ioe);
                return false;
            }
        } catch (Exception e) {
            Debug.printTrace(e);
            return false;
        }
    }

    public boolean disconnect() {
        if (telnet == null) {
            return false;
        }

        try {
            // Cleared before the disconnect call, so send and receive stop working even if
            // disconnect throws.
            connected = false; 
            telnet.disconnect();
            return true;
        } catch (Exception e) {
            Debug.printTrace(e);
            telnet = null;
            return false;
        }
    }

    //
    //  Send/Receive
    //
    public boolean send(String str) {
        if (connected) {
            try {
                Debug.print("telnet", "send string==>");
                // Masks the log entry only when the whole string equals the login password.
                Debug.print("telnet", str.equals(pwd) ? "********" : str);
                // Uses the platform default charset, as does the String built in receive.
                byte[] bytes = str.getBytes(); 
                telnet.send(bytes, bytes.length);
                return true;
            } catch (Exception e) {
                Debug.printTrace(e);
                this.disconnect();
                return false;
            }
        } else {
            return false;
        }
    }

    public String receive() {
        if (connected) {
            try {
                Debug.print("telnet", "receive string==>");
                String str = new String(telnet.receive());
                Debug.print("telnet", "["+str+"]");
                return str;
            } catch (Exception e) {
                Debug.printTrace(e);
                this.disconnect();
                return null;
            }
        } else {
            return null;
        }
    }

    public boolean expect(String expectStr, StringBuffer revBuf) {
        String rec = null;
        int blankCnt = 0;

        if ( expectStr == null || revBuf == null) {
            throw new IllegalArgumentException("Invalid argument");
        }

        // expect clears the buffer, so after each call it holds only the output seen during that
        // call; callers' later indexOf checks depend on this.
        revBuf.setLength(0);

        int i = 0;
        while (i < maxWait) {
            rec = this.receive();
            // Blank reads before any data arrive are ignored until the poll limit. Once data has
            // arrived, the third blank read in a row ends the wait early, because blankCnt counts
            // 1, 2, then 3 and breaks.
            if (rec == null || rec.trim().length() < 1) {
                // no response, empty string
                if (revBuf.length() <= 0) {
                    // nothing till now-> will try more
                } else if (++blankCnt < 3) {
                    // got some response -> wait a little longer
                } else {
                    break;
                }
            } else {
                blankCnt = 0;
                revBuf.append(rec);

                if (revBuf.indexOf(expectStr) >= 0) {
                    Debug.print("telnet",
                                "Expect: "+expectStr+"=>"+revBuf.toString()+"=>OK");
                    return true;
                }
            }
              
            try {
                Thread.sleep(interval);
                i++;
            } catch (InterruptedException ie) {
                // An interrupt ends polling, but the buffer is still checked below.
                break;
            }
                
        }
  
        if (revBuf.indexOf(expectStr) >= 0) {
            Debug.print("telnet",
                        "Expect: "+expectStr+"=>"+revBuf.toString()+"=>OK");
            return true;
        } else {
            Debug.print("telnet",
                        "Expect: "+expectStr+"=>"+revBuf.toString()+"=>Fail");
            return false;
        }
    }

    /**
     * Returns 0 when the ">" prompt follows the password. It returns 1 when that output mentions
     * "Control-C", and -1 after maxTry rounds without either.
     */
    public int login() {
        StringBuffer sb = new StringBuffer();

        for (int k = 0; k < maxTry; k++) {
            if (this.expect("login:", sb)) { // got something
                this.send(user);
                this.send("\r");
                    
                if (this.expect("Password:", sb)) {
                    this.send(pwd);
                    this.send("\r");
                    if (this.expect(">", sb)) {
                        return 0;
                    } else if (sb.indexOf("Control-C") >= 0) {
                        return 1;
                    }
                } else {
                    // No "Password:" prompt, but the latest output still contains "login", so the
                    // credentials are sent once more.
                    if (sb.indexOf("login") >= 0) {
                        this.send(user);
                        this.send("\r");
                        if (this.expect("Password:", sb)) {
                            this.send(pwd);
                            this.send("\r");
                            if (this.expect(">", sb)) {
                                return 0;
                            } else if (sb.indexOf("Control-C") >= 0) {
                                return 1;
                            }
                        }
                    }
                }

                // try enter
                this.send("\r");
            } // else: empty string, trying more tries
        } // try > maxTry

        return -1;
    }

    public boolean niceLogin() {
        switch ( login() ) {
        case -1:
            return false;
        case 0:
            return true;
            
        case 1: // prompted for Control-C
            // Sends the literal text "Control-C", then gives up to maxTry chances for ">" to
            // appear.
            this.send("Control-C");
            this.send("\r");
            StringBuffer sb  = new StringBuffer();
            for (int k = 0; k < maxTry; k++) {
                if (this.expect(">", sb)) {
                    return true;
                } else {
                    this.send("\r");
                }
            }
            
        // Case 1 falls through to here when no prompt appears, so the method returns false.
        default:
        }
        
        return false;
    }

    /**
     * The pwd parameter hides the login-password field here, so the new password is what gets
     * typed. Returns 1 when "updated successfully" is seen. It returns 0 if the ">" prompt shows
     * in the first pass before any update, and -1 once a pass ends with neither.
     */
    public int setPwdFromLogin(String account, String pwd) {
        int setFlag = 0;
        
        this.send("\r");
        StringBuffer sb  = new StringBuffer();
        for (int k = 0; k < maxWait; k++) {
            if (this.expect("Enter new password", sb)) {
                if (sb.indexOf("updated successfully") >= 0) {
                    setFlag = 1;
                    break;
                }
                if (sb.indexOf("for "+account) >= 0) {
                    // The new password is sent and retyped, and the exchange repeats while the
                    // latest output contains "Try again".
                    do {
                        this.send(pwd);
                        this.send("\r");
                        if (!this.expect("Re-type", sb)) {
                            break;
                        }
                        this.send(pwd);
                        this.send("\r");
                        if (this.expect("updated successfully", sb)) {
                            setFlag = 1;
                            break;
                        }
                    } while (sb.indexOf("Try again") >= 0);
                }
            }
            // Seeing the command prompt ends the polling, which happens before setFlag can be set
            // to -1 in that pass.
            if (sb.indexOf(">") >= 0) {
                break;
            } else {
                this.send("\r");
            }
            if (setFlag == 0) {
                setFlag = -1;
            }
        }

        // Sends up to maxTry carriage returns to get back to the ">" prompt before returning.
        for (int k = 0; k < maxTry && sb.indexOf(">") < 0; k++) {
            this.send("\r");
            this.expect(">", sb);
        }
        
        return setFlag;
    }

    public void logout() {
        // Only ends the remote shell; the connection stays open until disconnect is called.
        this.send("exit");
        this.send("\r");
    }

    /**
     * StatusPeer callback, registered through setPeer in connect; it ignores the status and
     * returns null.
     */
    public Object notifyStatus(Vector status) {
        return null;
    }
}
