package com.zendavel.vwcp.qapi;

import com.zendavel.qapi.client.QRemoteApiClient;
import com.zendavel.vwcp.nas.NasStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QRemoteApiServiceBroker
{
	/**
	 * Passed to QRemoteAPICLI.exe as its only command-line argument.
	 */
	private static final String QRemoteAPI_PORT = "11170";
	private QRemoteApiStarter _qstarter = null;
	private String _statusMessage = "";
	/**
	 * checkCompatibility rejects any API whose major version is above this.
	 */
	private final static int MAX_SUPPORTED_VERSION=1;
	private Boolean _dotNet45Support = true;
	private String qremoteapiversion        = "45";
	
	 public  String getStatusMessage(){
	        return _statusMessage;
	 }
	 
	 /**
	  * Runs the external check process again on every call. Any failure to run it is reported as
	  * false.
	  */
	 public  Boolean getDotNet45SupportStatus() {
		 try{
			 checkDotNetVersion();			 
		 }catch(Exception e){
			 return false;
		 }	
		 
		 return _dotNet45Support;
	 }
	 
	/**
	 * Stop and delete the QRemoteAPIvwcp service
	 */
	public boolean unRegister()
	{
		// The stop result is ignored, so delete is attempted even if the service was not running.
		this.executeCmd("sc stop QRemoteAPIvwcp");
		return this.executeCmd("sc delete QRemoteAPIvwcp");
	}
	
	/**
	 * Start QService Process in a Thread
	 */
	public void start()
	{
		this._qstarter = new QRemoteApiStarter();
		// Blocks until the starter thread reports either readiness or failure.
		this._qstarter.waitUtilStarted();
	}
	
	/**
	 * Stop QService Process
	 */
	public void stop()
	{
		// start() must have run first, since _qstarter is only assigned there.
		this._qstarter.stop();
	}
	/**
	 * Check the service is started
	 * @return boolean
	 */
	public boolean isQserviceStarted()
	{
		try{
			QRemoteApiClient client = new QRemoteApiClient();
			Map<String, Object> result = client.getApiInfo();
				// A missing version or any client error ends in the catch below and yields false.
				String apiVersion = (String)result.get("version");
				if ( !apiVersion.isEmpty())
				{
					return true;
				}
				return false;
		} catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * Try to request qservice for checking compatibility
	 * @return boolean
	 */
	public boolean checkCompatibility()
	{
		try
		{
			
			QRemoteApiClient client = new QRemoteApiClient();
			Map<String, Object> result = client.getApiInfo();
			String apiVersion = (String)result.get("version");
			// "1.4" gives "1", which is accepted. "2.0" gives 2 > 1, which is rejected. A version
			// with no '.' makes indexOf return -1 and substring throw, which yields false.
			String apiMajorVersion = apiVersion.substring(0, apiVersion.indexOf("."));
			
			if (Integer.parseInt(apiMajorVersion) > MAX_SUPPORTED_VERSION )
			{
				return false;
			}
		} catch (MalformedURLException e)
		{
			e.printStackTrace();
			return false;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Execute the command which is according to a String
	 * @param cmd
	 * @return boolean
	 */
	private boolean executeCmd(String cmd)
	{
		Process p = null;
		
		try
		{
			// True means only that the command launched and was waited for. The exit code is never
			// inspected.
			p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
			
		} catch (IOException e)
		{
			e.printStackTrace();
			return false;
		} catch (InterruptedException e)
		{
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	private void checkDotNetVersion() throws Exception{
		 Process checkProcess = null;
		 // Reset first so that a run which throws leaves support at false.
		 _statusMessage = "";
		 _dotNet45Support = false;	
		
		 URL location = NasStore.class.getProtectionDomain().getCodeSource().getLocation();
	        // A file URL path such as "/C:/vwcp/lib/" becomes "C:\vwcp\lib\", with escapes such as
	        // "%20" decoded. The format below appends to it directly, so it must end with a separator.
	        String rootPath = location.toURI().getPath().substring(1).replace("/", "\\");
	        List<String> dotNetSupport = new ArrayList<String>();
	        dotNetSupport.add("45");
	        dotNetSupport.add("46");
	        dotNetSupport.add("47");
	        
	        // The checker, then the versions "45", "46" and "47", each as its own argument, so a
	        // path with spaces stays one argument.
	        List<String> dotNetCheckcmd = new ArrayList<String>();
	        dotNetCheckcmd.add(String.format("%sqremoteapi\\CheckDotNetVersion.exe", rootPath));
	        dotNetCheckcmd.addAll(dotNetSupport);
	        
	        try{
	        	checkProcess = Runtime.getRuntime().exec(dotNetCheckcmd.toArray(new String[0]));
			}catch (Exception e) {
				e.printStackTrace();
				_dotNet45Support = false;	
				_statusMessage = "Checking .Net Version failed.";
				throw new Exception("CheckDotNetVersion failed.");
			}
	        
	        checkProcess.waitFor();
	        String line;
	 		BufferedReader reader = new BufferedReader(new InputStreamReader(checkProcess.getInputStream()));
	 		// Support is recognised only from a line that is exactly "1". Other lines are skipped.
	 		while ((line = reader.readLine()) != null) {
	 			if (!line.isEmpty()){
		 			if ( line.equals("1")){
		 				_dotNet45Support = true;
		 				break;
		 			}
	 			}
	 		}
	 		reader.close();
	 		checkProcess.getErrorStream().close();
	 		
	 		if (! _dotNet45Support) {
	 			_statusMessage =".NET Framework 4.5 is not installed. Please install .NET Framework 4.5 on windows of vCenter and restart the windows.";
	 		}
	 		
	          
		
	    
	}
	/**
	 * Start QService by command which is including path and arguments
	 * and wait for QService's response
	 */
	class QRemoteApiStarter implements Runnable
	{

		private Process _checkProcess = null;
		private Process _apiProcess = null;
		private Object _locker = new Object();
		final Log _logger = LogFactory.getLog(QRemoteApiStarter.class);
		
		public void run(){
			try {
				_statusMessage = "";
				                
                URL location = NasStore.class.getProtectionDomain().getCodeSource().getLocation();
                String rootPath = location.toURI().getPath().substring(1).replace("/", "\\");

                // Throws when the checker cannot be launched. The catch below then releases
                // waitUtilStarted.
                checkDotNetVersion();
				
                String[] cmd = { String.format("%sqremoteapi\\%s\\QRemoteAPICLI.exe", rootPath, qremoteapiversion), QRemoteAPI_PORT };
                try{
                	_apiProcess = Runtime.getRuntime().exec(cmd);
				}catch (Exception e) {
					e.printStackTrace();
					_statusMessage = "Starting QNAP NAS connection service failed.";
					throw new Exception("QRemoteAPICLI failed.");
				}
                               		
								
				// Handle the QRemoteAPICLI outputStream and errorStream
				StreamGobbler inputGobbler = new StreamGobbler( _apiProcess.getInputStream(), true);
				StreamGobbler errorGobbler = new StreamGobbler( _apiProcess.getErrorStream(), false);
				
				errorGobbler.start();
				
				// The stdout gobbler notifies once the first-line read ends, whether it succeeded
				// or timed out after 180 s. It is started while its monitor is held, so that
				// notification cannot come before the wait.
				synchronized(inputGobbler) {
					inputGobbler.start();
					_logger.debug("Waiting for QRemoteAPICLI to launch...");
					inputGobbler.wait();
					_logger.debug("Finished QRemoteAPICLI waiting.");
					if(!inputGobbler.getQRemoteApiReady()){
						_logger.error("QRemoteAPICLI is not ready.");
						_statusMessage = "QNAP NAS connection service failed.";
						throw new Exception("QRemoteAPICLI failed. QRemoteApi is not ready.");
					}
					_logger.debug("QRemoteAPICLI is ready.");
				}
			
				// Notify waitUtilStarted to continue running
                synchronized(_locker)
                {
                		_locker.notifyAll();
                }
                _logger.debug("QRemoteAPICLI.exe waitFor()");
                _apiProcess.waitFor();
			}
			catch ( InterruptedException ex ) {
				_logger.error("InterruptedException@QRemoteApiStarter"+ex.toString());
				if (_checkProcess!=null)
					_checkProcess.destroy();
				if (_apiProcess!=null)
					_apiProcess.destroy();
				
				ex.printStackTrace();
				// Notify waitUtilStarted to continue running
                synchronized(_locker)
                {
                		_locker.notifyAll();
                }
			} catch (Exception e) {
				_logger.error("InterruptedException@QRemoteApiStarter"+e.toString());
				if (_checkProcess!=null)
					_checkProcess.destroy();
				if (_apiProcess!=null)
					_apiProcess.destroy();
				
				e.printStackTrace();
				// Notify waitUtilStarted to continue running
                synchronized(_locker)
                {
                		_locker.notifyAll();
                }
			}
		}
		
		/*
		 * Input enter to stop QRemoteApiCLI.exe process
		 */
		public void stop(){
			if (_apiProcess==null)
				return;
			
			try {
				// Sends Enter, the key the CLI names in its "Press <ENTER> to shutdown" prompt. If
				// the write fails, the process is destroyed instead.
				_apiProcess.getOutputStream().write(System.getProperty("line.separator").getBytes());
			} catch (IOException e) {
				_apiProcess.destroy();
				e.printStackTrace();
			}
			finally{
				// The streams are closed whether or not the write succeeded, and errors from
				// closing are ignored.
				try {
					_apiProcess.getOutputStream().close();
					_apiProcess.getInputStream().close();
					_apiProcess.getErrorStream().close();
				} catch (IOException e2) {
				}
			}
		}
		
		/*
		 * Start the Thread and wait for processes's response
		 */
		public void waitUtilStarted(){
			try {
				// The thread is started while _locker is held, so run() can notify _locker only
				// once this wait has begun.
				synchronized(_locker)
                {
					new Thread(this).start();
					_locker.wait();
                }
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Use this thread when there is
	 * something to output to output or error stream of the processes.
	 * 
	 */
	class StreamGobbler implements Runnable
	{
		private BufferedReader _ibr = null;
		final Log _logger = LogFactory.getLog(StreamGobbler.class);
		private boolean qRemoteApiReady;
		private boolean isInputStream;

		StreamGobbler( InputStream is , boolean isInSream)
		{
			qRemoteApiReady= false;
			isInputStream = isInSream;
			_ibr = new BufferedReader( new InputStreamReader(is));
		}

	
		@Override
		public void run(){
			try {
				// Only the stdout gobbler reports readiness. The stderr one just drains.
				if(this.isInputStream){
					if(this.readFirtstLine()){
						// Set before the monitor is entered, so the starter sees it after its wait
						// returns.
						qRemoteApiReady = true;
					}
					 synchronized(this)
	                 {
							this.notifyAll();
	                 }
				}
				
				// Ignoring any other messages.
				String line;
				while((line = _ibr.readLine()) != null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		public void start(){
			 new Thread(this).start();
		}
		
		public boolean getQRemoteApiReady(){
			return this.qRemoteApiReady;
		}
		
		private boolean readFirtstLine() {
			 ExecutorService executor = Executors.newCachedThreadPool();
		     RemoteapiFirstLineReader firstLineReader = new RemoteapiFirstLineReader(this._ibr);
		     _logger.debug("executor.submit@RemoteapiFirstLineReader.");
		     Future<Void> future = executor.submit(firstLineReader);
	        try {
	            // Returns true when the reader sees the ready prompt within 180 s. A timeout,
	            // interrupt, failure or an output that ends first returns false.
	            future.get(180, TimeUnit.SECONDS); 
	            _logger.debug("readFirtstLine@RemoteapiFirstLineReader finished within the required time");
	            return true;
	        } catch (TimeoutException ex) {
	        	_logger.error("TimeoutException@readFirtstLine");
	        } catch (InterruptedException e) {
	        	_logger.error("InterruptedException@readFirtstLine");
	        } catch (ExecutionException e) {
	        	_logger.error("ExecutionException@readFirtstLine");
	        } finally {
	        	_logger.debug("shuting down@readFirtstLine");
	        	executor.shutdown();
	        	_logger.debug("shutdown finished@readFirtstLine");
	        }
	        
	        _logger.error("readFirtstLine@RemoteapiFirstLineReader Exception.");
	        return false;
		}
	}
	
	/**
	 * Reads from the same BufferedReader as the gobbler, which resumes draining after this
	 * returns.
	 */
	class RemoteapiFirstLineReader implements Callable<Void> {
		private BufferedReader _ibr = null;
		final Log _logger = LogFactory.getLog(RemoteapiFirstLineReader.class);
		RemoteapiFirstLineReader(BufferedReader ibr){
			_ibr = ibr;
		}
		 @Override
	     public Void call() {
			 String line;
	        try {
	        	_logger.debug("start@RemoteapiFirstLineReader");
	        	while((line = _ibr.readLine()) != null){
	        		// Lines before this exact marker are discarded.
	        		if(line.equals("Press <ENTER> to shutdown")){
	        			_logger.debug("Received String 'Press <ENTER> to shutdown'.@RemoteapiFirstLineReader");
	        			return null;
	        		}
	        	}
	        } catch (Exception e) {
	        	_logger.error("Exception@RemoteapiFirstLineReader: "+e.toString());
	        	e.printStackTrace();
	        } finally{
	        	_logger.debug("finally@RemoteapiFirstLineReader");
	        }
	        
	        throw new IllegalStateException("QRemoteAPICLI output ended before 'Press <ENTER> to shutdown'.");
	    }
	}
}
