/*
 * Connects a measurement device to a result server, runs a check-and-register handshake, and then
 * exchanges requests for device info, server info, job lists and profile files, and uploads test
 * results as chunked files. Each request goes out through sendData under one shared monitor, and
 * the calling thread then waits on one of four lock/condition pairs. Replies arrive in
 * ClientListener.onReceive, which stores each result in listener fields and signals the matching
 * condition, so every public request behaves as a blocking call with a timeout. connect must
 * succeed before the other requests, which each check isConnected first. Received profile files
 * are written under the path given to setAppPath.
 */
package com.selnovio.rserver;

import com.selnovio.fiberizer.document.LinkMapDocument;
import com.selnovio.fiberizer.document.MeasResultsDocument;
import com.selnovio.fiberizer.document.SorDocument;
import com.selnovio.report.impl.HtmlReporter;
import com.selnovio.rserver.common.DataConverter;
import com.selnovio.rserver.common.Utility;
import com.selnovio.rserver.model.DeviceInfo;
import com.selnovio.rserver.model.JobDetails;
import com.selnovio.rserver.model.ServerInfo;
import com.selnovio.rserver.networkconnection.Client;
import com.selnovio.rserver.networkconnection.ClientEventListener;
import com.selnovio.rserver.networkconnection.DataPackage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RServerClient {
	/**
	 * Byte offsets used by getDeviceInfoExtDataToByte follow from these sizes: type 0, serial 1,
	 * MAC 17, MAC2 23, version 29, technician ID 157, technician name 173, company name 189, which
	 * ends at 209.
	 */
	private static final int DEVICEINFOEXT_LEN = 209; // 1 type, 16 serial number, 6 MAC, 6 MAC2, 128 version, 16 technician ID, 16 technician name, 20 company name
	/**
	 * Laid out by getTestsetFileBytes as 32 bytes testset name, 32 bytes file name, a 4-byte chunk
	 * serial at 64 and a 4-byte payload length at 68.
	 */
	private static final int TESTSETFILE_LEN = 72;	//Number of bytes in a testset file header
	/**
	 * Laid out by getTestsetResultFileBytes as a 32-byte name, the locator table position at 32
	 * and the announced file count at 36.
	 */
	private static final int TESTSETRESULTFILE_LEN = 40; //Number of bytes in a testsetresult class 
	/**
	 * The limit includes the 72-byte chunk header, so each full chunk in sendFile carries 30720 -
	 * 72 = 30648 payload bytes.
	 */
	private static final int MAX_PACKAGE_SIZE = 30720; //Largest data package sent in one message
	public static final int MSG_ECHO_DEV_INFO_EXT = 32;
	public static final int MSG_RESULT_INFO = 33;
	public static final int MSG_SEND_FILE = 34;
	public static final int MSG_SEND_FILE_END = 35;
	public static final int MSG_APPROVE = 37;
	
	public static final int MSG_PROFILE_FILE = 53;

	public static final int MSG_PROFILE_FILE_END = 54;
	
	public static final int MSG_GET_ALL_PROFILES = 55;
	public static final int MSG_DEV_INFO_EXT = 56;
	public static final int MSG_GET_SERVER_INFO = 57;
	public static final int MSG_CHECK = 44;
	
	public static final int MSG_WF_GET_JOBS = 128;
	public static final int MSG_WF_JOBS_COUNT = 129;
	public static final int MSG_WF_JOBS = 130;
	public static final int MSG_WF_JOBS_END = 131;
	public static final int MSG_REGISTER = 65583;
	public static final int MSG_ECHO_REGISTER = 45; 

	/**
	 * Status codes taken from the first byte of a MSG_APPROVE reply; connect returns one of them,
	 * or -1 when no usable answer came.
	 */
	public static final byte NOT_REGISTER = 0;
	public static final byte REGISTER_AUTHORIZE = 1;
	public static final byte REGISTER_NOT_AUTHORIZE = 2;
	

	/**
	 * Fixed port that connect always dials; only the address is supplied by the caller.
	 */
	private final int DB_PORT = 33001;
	
	/**
	 * Created lazily by getInstance on first use.
	 */
	private static RServerClient instance;
	
	private byte type;
	private byte[] mac;
	private byte[] cmMAC;
	private String version;
	private String serialNumber;
	private String techID;
	private String techName;
	private String companyName;
	private String supervisorID;
	
	/**
	 * Monitor held around each client.send so packages sent from different threads are not
	 * interleaved.
	 */
	private Object objectSendData = new Object();
	/**
	 * Device record sent as the payload of MSG_CHECK during connect.
	 */
	private byte[] byteDeviceInfoExt = null;
	/**
	 * Buffer of the chunk most recently built by sendFile; a new array is allocated for every
	 * chunk.
	 */
	private byte[] sendBuffer = null;
	/**
	 * Parent directory for saved profile files; while it is null, new File(null, name) resolves
	 * the name against the working directory.
	 */
	private	String appPathString = null;
	
	/**
	 * Set by getDeviceInfo to the last parsed echo, or null when none arrived.
	 */
	public DeviceInfo deviceInfoCurrent = null;
	/**
	 * Created before client so the client is built with this listener and every reply and close
	 * event reaches it.
	 */
	private ClientListener clientListener = new ClientListener();
	public Client client= new Client(clientListener);

	public static RServerClient getInstance() {
		if (instance == null) {
			instance = new RServerClient();
		}
		return instance;
	}

	public RServerClient() {
	}
	
	/**
	 * Listeners are called from onServerClosed only when the link drops without a prior call to
	 * disconnect.
	 */
	public void addServerClosedListener(ServerClosedEventListener listener) {
		synchronized (clientListener.serverClosedEventListenerList) {
			clientListener.serverClosedEventListenerList.add(listener);
		}
	}
	
	public void removeServerClosedListener(ServerClosedEventListener listener) {
		synchronized (clientListener.serverClosedEventListenerList) {
			clientListener.serverClosedEventListenerList.remove(listener);
		}
	}

	/**
	 * Listeners receive (current, total) each time a profile count arrives or a new profile begins
	 * during syncProfile.
	 */
	public void addSyncProfileProgressListener(ProgressEventListener listener) {
		synchronized (clientListener.progressEventListenersList) {
			clientListener.progressEventListenersList.add(listener);
		}
	}

	public void removeSyncProfileProgressListener(ProgressEventListener listener) {
		synchronized (clientListener.progressEventListenersList) {
			clientListener.progressEventListenersList.remove(listener);
		}
	}
	
	public void setAppPath(String path) {
		this.appPathString = path;
	}
	
	public boolean isConnected() {
		return client.isConnected();
	}

	/** The last connect ended approved (REGISTER_AUTHORIZE) and its link is still open. */
	public boolean isApproved() {
		return client.isConnected() && clientListener.iDeviceInfoReceive == REGISTER_AUTHORIZE;
	}

	/**
	 * Resets the identity fields, opens the link, fetches device info, then sends MSG_CHECK and
	 * waits for MSG_APPROVE. A NOT_REGISTER answer triggers one MSG_REGISTER attempt. The result
	 * is the approve byte, or -1 when the link failed, no approve arrived, or registration was
	 * refused. Only a REGISTER_AUTHORIZE result leaves the link open.
	 */
	public int connect(String ip, String serialNumber, byte type) {
		try {
			this.type = type;
			this.serialNumber = serialNumber;
			this.mac		= new byte[0];
			this.cmMAC		= new byte[0];
			this.version	= "";
			this.techID	= "";
			this.techName = "";
			this.companyName	= "";
			this.supervisorID	= "";

			if(client.connect(ip,DB_PORT)) {

				// getDeviceInfo reads this.serialNumber, which is why the fields above are
				// assigned before it runs; without an echo, a record holding only type and serial
				// is sent instead.
				DeviceInfo deviceInfo = getDeviceInfo();
				if(deviceInfo != null)
					byteDeviceInfoExt = getDeviceInfoExtDataToByte(deviceInfo);
				else
					byteDeviceInfoExt = getDeviceInfoExtDataToByte(new DeviceInfo(type,serialNumber,new byte[0],new byte[0],"","","",""));
				
				DataPackage dp = new DataPackage();
				dp.type = MSG_CHECK;
				dp.data = byteDeviceInfoExt;
				
				// Cleared to -1 before sending so a missing reply within the wait leaves -1 rather
				// than a value from an earlier connect.
				clientListener.iDeviceInfoReceive = -1;

				if(sendData(dp)) {
					// The MSG_ECHO_DEV_INFO_EXT, MSG_APPROVE and MSG_ECHO_REGISTER replies all
					// signal this same condition, so any of them wakes this wait.
					Utility.waitCondition(clientListener.deviceInfoLock, clientListener.deviceInfoDone, 8000);

					// Marking the disconnect as abnormal makes a later unexpected close reach the
					// server-closed listeners.
					if(clientListener.iDeviceInfoReceive == REGISTER_AUTHORIZE)
						clientListener.bIsNormalDisconnect = false;
					
					// device is not registered yet, lets register
					if(clientListener.iDeviceInfoReceive == NOT_REGISTER) {
						dp.type = MSG_REGISTER;
						// Registration record: the serial goes at offset 1, up to 16 bytes; byte 0
						// and everything after the serial stay zero.
						byte[] byteRegister  = new byte[241];
						if(this.serialNumber != null && this.serialNumber.length() != 0) {
							this.serialNumber.getBytes(
								0,
								this.serialNumber.length() > 16 ? 16 : this.serialNumber.length(),
								byteRegister,
								1);
						}
						
						dp.data = byteRegister;

						if(sendData(dp)) {
							Utility.waitCondition(clientListener.deviceInfoLock, clientListener.deviceInfoDone, 8000);

							// iDeviceRegisterReceive is set from the MSG_ECHO_REGISTER reply; a
							// nonzero value turns the result into -1, otherwise the result stays
							// NOT_REGISTER.
							if(clientListener.iDeviceRegisterReceive != 0) {
								clientListener.iDeviceInfoReceive = -1;
							}
						}
					}
				}
			} else {
				clientListener.iDeviceInfoReceive = -1;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Only an authorized link is kept; every other outcome closes a link that is still open.
		if(clientListener.iDeviceInfoReceive != REGISTER_AUTHORIZE && client.isConnected())
			client.disconnect();
		
		return clientListener.iDeviceInfoReceive;
	}

	/**
	 * Sends a 209-byte request that holds only the serial number, then waits for the
	 * MSG_ECHO_DEV_INFO_EXT reply. Returns the parsed record, or null when sending fails or no
	 * echo arrives, because both result fields are cleared first.
	 */
	public DeviceInfo getDeviceInfo() {
		deviceInfoCurrent = null;
		clientListener.iDeviceInfo = null;
		DataPackage dp = new DataPackage();
		dp.type = MSG_DEV_INFO_EXT;
		byte[] byteDeviceInfoExt = new byte[DEVICEINFOEXT_LEN];
		if(serialNumber != null && serialNumber.length() != 0) {
			serialNumber.getBytes(
				0,
				serialNumber.length() > 16 ? 16 : serialNumber.length(),
				byteDeviceInfoExt,
				1);
		}
		dp.data = byteDeviceInfoExt;
		if (sendData(dp))
			Utility.waitCondition(clientListener.deviceInfoLock, clientListener.deviceInfoDone, 8000);
		deviceInfoCurrent = clientListener.iDeviceInfo;
		return clientListener.iDeviceInfo;
	}

	/**
	 * Returns null when not connected, when sending fails, or when no MSG_GET_SERVER_INFO reply
	 * filled dataBuffer during the wait; the buffer is cleared first so stale bytes are not
	 * parsed.
	 */
	public ServerInfo getServerInfo() {
		ServerInfo serverInfo = null;
		try {
			if(client.isConnected()) {
				DataPackage dp = new DataPackage();
				dp.type = MSG_GET_SERVER_INFO;
				dp.data = null;
				clientListener.dataBuffer = null;
				if(sendData(dp)) {
					Utility.waitCondition(clientListener.serverInfoLock, clientListener.serverInfoDone, 10000);
				
					if(clientListener.dataBuffer != null)
						serverInfo = new ServerInfo(clientListener.dataBuffer);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return serverInfo;
	}

	/**
	 * Setting the flag before closing keeps onServerClosed from notifying listeners about a close
	 * that was requested.
	 */
	public void disconnect() {
		clientListener.bIsNormalDisconnect = true;
		client.disconnect();
	}

	public void close() {
		client.close();
	}
	
	/**
	 * Waits twice: first for the reply that announces the profile count, then, if the count is
	 * positive, for the signal sent when the last profile ends or sync is cancelled. With 4
	 * profiles the second timeout argument is 4 * 5000 = 20000. Returns true whenever the request
	 * was sent, even if a wait ran out.
	 */
	public boolean syncProfile() {
		try {
			if(client.isConnected()) {
				DataPackage dp = new DataPackage();
				dp.type = MSG_GET_ALL_PROFILES;
				dp.data = null;
		
				if(sendData(dp)) {
					Utility.waitCondition(clientListener.receiveFileLock, clientListener.receiveFileDone, 10000);
					
					int iCount = clientListener.getProfileCount();
					if(iCount > 0) {
						Utility.waitCondition(clientListener.receiveFileLock, clientListener.receiveFileDone, iCount * 5000);
					}
					return true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * The flag takes effect on the next incoming profile package, which then signals the waiting
	 * syncProfile; progress reads 100 from then on.
	 */
	public void cancelSyncProfile() {
		clientListener.cancelSyncProfile();
	}

	public float getSyncProfileProgress() {
		return clientListener.getSyncProfileProgress();
	}

	/**
	 * Waits first for MSG_WF_JOBS_COUNT and then, for a positive count, for MSG_WF_JOBS_END. With
	 * 3 jobs the second timeout argument is 15000. Returns null when not connected, when sending
	 * fails, or when no END arrived, because clearJobDetails resets the published array.
	 */
	public JobDetails[] getJobs() {
		JobDetails[] arrayJobDetails = null;
		try {
			if(client.isConnected()) {
				DataPackage dp = new DataPackage();
				dp.type = MSG_WF_GET_JOBS;
				dp.data = null;
				clientListener.clearJobDetails();
				if(sendData(dp)) {
					Utility.waitCondition(clientListener.receiveJobsLock, clientListener.receiveJobsDone, 10000);
					
					int iCount = clientListener.getJobDetailsCount();
					if(iCount > 0) {
						Utility.waitCondition(clientListener.receiveJobsLock, clientListener.receiveJobsDone, iCount * 5000);
					}
					arrayJobDetails = clientListener.getJobDetails();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return arrayJobDetails;
	}

	/**
	 * Announces the number of files in a MSG_RESULT_INFO header and then sends the HTML page, the
	 * XML report, the optional link map, each SOR trace and each image. With a link map, 2 traces
	 * and 3 images the count is 1 + 2 + 2 + 3 = 8. Returns true only if every file was sent; any
	 * exception returns false.
	 */
	public boolean UploadResults(
			String testCaseName,
			HtmlReporter.HtmlResult reporterResult,
			MeasResultsDocument measResultsDocument,
			byte[] testReportDocument,
			int locatorTablePosition,
			String techID,
			String techName,
			String supervisorID
			) {
		LinkMapDocument linkMapDocument = measResultsDocument.getLinkMapDocument();

		boolean bRet = false;
		
		int iFileCount = ((linkMapDocument != null) ? 1 : 0) + measResultsDocument.getSizeSorDocumentList() + 2;
		iFileCount += reporterResult.images.size();
		try {
			DataPackage dp = new DataPackage();
			dp.type = MSG_RESULT_INFO;
			dp.data = getTestsetResultFileBytes(testCaseName, locatorTablePosition, techID, techName, supervisorID, iFileCount);
		
			if(dp.data != null && sendData(dp)) {
				
				// The first send sets bRet; each later send keeps it only if that send succeeded,
				// so one failure makes the result false while the remaining files are still sent.
				bRet = sendFile(testCaseName, testCaseName + ".html", reporterResult.page);
				bRet = sendFile(testCaseName, testCaseName + ".xml", testReportDocument) ? bRet : false;
				bRet = measResultsDocument.getLinkMapDocument() != null ? (sendFile(testCaseName, "link-map.oxscout", measResultsDocument.getLinkMapDocument().serialize()) ? bRet : false) : bRet;
				
				for(int i = 0; i < measResultsDocument.getSizeSorDocumentList(); i++) {
					SorDocument sorDocument = measResultsDocument.getSorDocummentByIndex(i);
					// Each trace is named "Trace-" plus its document suffix, with ".sor" added at
					// send time.
					String sorFilePath = "Trace-" + sorDocument.getSuffixForRSever();
					byte[] sorFileBinary = sorDocument.serialize();
					bRet = sendFile(testCaseName, sorFilePath+".sor", sorFileBinary) ? bRet : false;
				}
				
				for(int i = 0; i < reporterResult.images.size(); i++) {
					HtmlReporter.HtmlImage HtmlImage = reporterResult.images.get(i);
					// Keeps only the part after the last '/'; with no '/', lastIndexOf gives -1
					// and the whole path is used.
					int index = HtmlImage.path.lastIndexOf("/");
					bRet = sendFile(testCaseName, HtmlImage.path.substring(index + 1) , HtmlImage.pngImage) ? bRet : false;
				}
			}
		} catch (Exception ex) {
			bRet = false;
		}

		return bRet;
	}

	/**
	 * Splits bytes into chunks of at most 30648 payload bytes, each behind a 72-byte header
	 * carrying a serial counting from 0 and that chunk's payload length. Full chunks go as
	 * MSG_SEND_FILE and the last as MSG_SEND_FILE_END. For 70000 bytes: serial 0 and 1 carry 30648
	 * each, leaving 8704 for serial 2 as the END package. An empty array sends nothing and returns
	 * false.
	 */
	private boolean sendFile(String testsetName, String name, byte[] bytes) {
		if(bytes.length == 0)
			return false;
		
		InputStream inputStream = null;
		try {
			inputStream = new ByteArrayInputStream(bytes);
			
			int len = bytes.length;
			int iSerial = 0;
			do {
				// A remainder of exactly 30648 bytes fits in one 30720-byte END package; one more
				// byte forces a full chunk first.
				int bufferLen = TESTSETFILE_LEN + len;
				if(MAX_PACKAGE_SIZE >= bufferLen) {
					sendBuffer = new byte[bufferLen];
					System.arraycopy(getTestsetFileBytes(testsetName, name, iSerial, len), 0, sendBuffer, 0, TESTSETFILE_LEN);
					// A ByteArrayInputStream returns the full requested count while enough bytes
					// remain; any shorter read aborts the transfer.
					if(inputStream.read(sendBuffer, TESTSETFILE_LEN, len) == len) {
						DataPackage dp = new DataPackage();
						dp.type = MSG_SEND_FILE_END;
						dp.data = sendBuffer;
						// Zero ends the loop after this last chunk.
						len = 0;
						if(!sendData(dp)) {
							  inputStream.close();
							  return false;
						  }
					} else {
						  inputStream.close();
						  return false;
					  }
				} else {
					bufferLen = MAX_PACKAGE_SIZE;
					sendBuffer = new byte[bufferLen];
					System.arraycopy(getTestsetFileBytes(testsetName, name, iSerial, MAX_PACKAGE_SIZE - TESTSETFILE_LEN), 0, sendBuffer, 0, TESTSETFILE_LEN);
					if(inputStream.read(sendBuffer, TESTSETFILE_LEN, MAX_PACKAGE_SIZE - TESTSETFILE_LEN) == MAX_PACKAGE_SIZE - TESTSETFILE_LEN) {
						DataPackage dp = new DataPackage();
						dp.type = MSG_SEND_FILE;
						dp.data = sendBuffer;
						if(!sendData(dp)) {
							  inputStream.close();
							  return false;
						  }
					} else {
						  inputStream.close();
						  return false;
					  }
					// Reduced by one full payload so the loop condition sees what is still unsent.
					len -= (MAX_PACKAGE_SIZE - TESTSETFILE_LEN);
				}
				iSerial ++;
			} while(len > 0); 
			inputStream.close();			
		} catch(Exception ex) {
			try {
				if(inputStream != null) {
					inputStream.close();
				}
			} catch(Exception e) {}
			return false;
		} finally {
			try {
				if(inputStream != null) {
					inputStream.close();
				}
			} catch(Exception e) {}
		}
		return true;
	}

	/**
	 * Sends one package with 5000 as the client's timeout argument; a false return or any
	 * exception from the client both yield false.
	 */
	private boolean sendData(DataPackage dp) {
		boolean bRet = false;
		try {
			synchronized (objectSendData) {
				bRet = client.send(dp.type, dp.data,5000);
			}
		}
		catch (Exception e)
		{
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Builds the 72-byte chunk header. Each name keeps at most 32 chars, and this String.getBytes
	 * overload stores only the low byte of each char, leaving unused bytes zero. Returns null if
	 * building fails.
	 */
	private byte[] getTestsetFileBytes(String testsetName, String testCaseName,int serial,int length) {
		byte[] byteRet = null;
		try {
			byteRet =  new byte[TESTSETFILE_LEN];
			
			if(testsetName != null && testsetName.length() != 0) {
				testsetName.getBytes(
					0,
					testsetName.length() > 32 ? 32 : testsetName.length(),
					byteRet,
					0);
			}
			if(testCaseName != null && testCaseName.length() != 0) {
				testCaseName.getBytes(
					0,
					testCaseName.length() > 32 ? 32 : testCaseName.length(),
					byteRet,
					32);
			}
			System.arraycopy(DataConverter.intToBytes(serial, false), 0, byteRet, 64, 4);	//Place integer to serial number
			System.arraycopy(DataConverter.intToBytes(length, false), 0, byteRet, 68, 4);	//Place integer to length
		} catch (Exception ex) {
			byteRet = null;
		}
		return byteRet;
	}

	/**
	 * Builds the 40-byte result header from the testset name, locator position and file count;
	 * returns null if building fails.
	 */
	private byte[] getTestsetResultFileBytes(String testsetName, int locatorTablePosition,	String techID, String techName, String supervisorID, int iFileCount) {
		byte[] byteRet = null;
		try {
			byteRet =  new byte[TESTSETRESULTFILE_LEN];
			
			if(testsetName != null && testsetName.length() != 0) {
				testsetName.getBytes(
					0,
					testsetName.length() > 32 ? 32 : testsetName.length(),
					byteRet,
					0);
			}
			
			System.arraycopy(DataConverter.intToBytes(locatorTablePosition, false), 0, byteRet, 32, 4);
			System.arraycopy(DataConverter.intToBytes(iFileCount, false), 0, byteRet, 36, 4);
		} catch (Exception ex) {
			byteRet = null;
		}
		return byteRet;
	}

	/**
	 * Fills the 209-byte record at the offsets listed for DEVICEINFOEXT_LEN, truncating strings to
	 * their slot widths. The MAC arrays are copied at their own length, not capped at 6; one too
	 * long for the record makes arraycopy throw and the method return null.
	 */
	private byte[] getDeviceInfoExtDataToByte(DeviceInfo deviceInfo) {
		byte[] byteRet = null;
		try {
			byteRet = new byte[DEVICEINFOEXT_LEN];
			byteRet[0] = deviceInfo.type;
			if(deviceInfo.serialNumber != null && deviceInfo.serialNumber.length() != 0) {
				deviceInfo.serialNumber.getBytes(
					0,
					deviceInfo.serialNumber.length() > 16 ? 16 : deviceInfo.serialNumber.length(),
					byteRet,
					1);
			}
			if(deviceInfo.mac != null) {
				System.arraycopy(deviceInfo.mac, 0, byteRet, 17, deviceInfo.mac.length);
			}
			if(deviceInfo.mac2 != null) {
				System.arraycopy(deviceInfo.mac2, 0, byteRet, 23, deviceInfo.mac2.length);
			}
			if(deviceInfo.versionExt != null && deviceInfo.versionExt.length() != 0){
				deviceInfo.versionExt.getBytes(
					0,
					deviceInfo.versionExt.length() > 128 ? 128 : deviceInfo.versionExt.length(),
					byteRet,
					29);
			}
			if(deviceInfo.technicianIDExt != null && deviceInfo.technicianIDExt.length() != 0) {
				deviceInfo.technicianIDExt.getBytes(
					0,
					deviceInfo.technicianIDExt.length() > 16 ? 16 : deviceInfo.technicianIDExt.length(),
					byteRet,
					157);
			}
			if(deviceInfo.technicianNameExt != null && deviceInfo.technicianNameExt.length() != 0) {
				deviceInfo.technicianNameExt.getBytes(
					0,
					deviceInfo.technicianNameExt.length() > 16 ? 16 : deviceInfo.technicianNameExt.length(),
					byteRet,
					173);
			}
			if(deviceInfo.companyNameExt != null && deviceInfo.companyNameExt.length() != 0) {
				deviceInfo.companyNameExt.getBytes(
					0,
					deviceInfo.companyNameExt.length() > 20 ? 20 : deviceInfo.companyNameExt.length(),
					byteRet,
					189);
			}
		}
		catch (Exception ex) {
			byteRet = null;
		}
		return byteRet;
	}
	/**
	 * Receives every package and close event from the client on the client's side of the link. It
	 * stores each reply in public fields read by the outer request methods, and it wakes them
	 * through the four lock/condition pairs below. Each pair is signalled only by the message
	 * types handled for it in onReceive.
	 */
	private class ClientListener implements ClientEventListener {
		public final Lock deviceInfoLock = new ReentrantLock();
		public final Condition deviceInfoDone = deviceInfoLock.newCondition();
		public final Lock receiveFileLock = new ReentrantLock();
		public final Condition receiveFileDone = receiveFileLock.newCondition();
		public final Lock receiveJobsLock = new ReentrantLock();
		public final Condition receiveJobsDone = receiveJobsLock.newCondition();
		public final Lock serverInfoLock = new ReentrantLock();
		public final Condition serverInfoDone = serverInfoLock.newCondition();
		
		/**
		 * The outer class resets this to -1 before each check; it is set from MSG_APPROVE and then
		 * compared with the register status codes.
		 */
		public int iDeviceInfoReceive = 0;
		public int iDeviceRegisterReceive = 0;
		public DeviceInfo iDeviceInfo = null;
		public byte[] dataBuffer;
		
		/**
		 * Profile sync state: the announced count, how many profiles have started, the cancel
		 * flag, and the name, type, length and buffer of the file being reassembled.
		 */
		private int iProfileCount = 0;
		private int iCurrentCount = 0;
		private boolean bIsCancelSyncProfile = false;
		private ProfileInfo profileInfo = null;
		private String currentFileName = null;
		private int currentType = 0;
		private File file = null;
		private FileOutputStream fileOutputStream = null;
		private ByteBuffer byteBuffer = null;
		private int currentLength = 0;
		
		/**
		 * Job records collect in arrayJobDetails across MSG_WF_JOBS packages and are published to
		 * allJobDetails only on MSG_WF_JOBS_END.
		 */
		private int iJobDetails = 0;
		private LinkedList<JobDetails> arrayJobDetails = new LinkedList<JobDetails>();
		private JobDetails[] allJobDetails = null;
		
		public void cancelSyncProfile() {
			bIsCancelSyncProfile = true;
		}
		
		/**
		 * Assigns a field declared further down; constructor bodies run after all field
		 * initializers, so the value set here holds.
		 */
		private ClientListener() {
			
			bIsNormalDisconnect = false;
		}
		
		/**
		 * Percentage of announced profiles started so far; 3 of 8 gives 300 / 8 = 37.5.
		 * Cancellation reports 100, and a zero count reports 0 instead of dividing by zero.
		 */
		public float getSyncProfileProgress() {
			if(bIsCancelSyncProfile)
				return 100;

			if(iProfileCount == 0)
				return 0;
			
			return (float)(iCurrentCount * 100) / iProfileCount;
		}

		public int getJobDetailsCount() {
			return iJobDetails;
		}

		public JobDetails[] getJobDetails() {
			return allJobDetails;
		}

		/**
		 * Resets only the announced count and the published array; the collecting list is replaced
		 * after each END package.
		 */
		public void clearJobDetails() {
			iJobDetails = 0;
			allJobDetails = null;
		}

		public int getProfileCount() {
			return iProfileCount;
		}
		
		/**
		 * Runs on the receiving thread while holding the list's monitor, so the add and remove
		 * methods wait until every listener has returned.
		 */
		private void progressChanged(int current, int total) {
			synchronized (progressEventListenersList) {
				for (ProgressEventListener listener : progressEventListenersList)
				{
					listener.onProgressChanged(current, total);
				}
			}
		}

		private final int CHANNELTABLE = 0x01; // 1
		private final int ANALOGLOCATION = 0x02; // 2
		private final int DIGITALLOCATION = 0x03; // 3
		private final int HIPAUTOTEST = 0x04; // 4
		private final int CMLOCATION = 0x06;	//6
		private final int HIPTABLE = 0x07; // 7
		private final int RETURNPATHLOCATION = 0x09; // 9
		private final int LOCATOR = 0x67; // 103
		private final int TYPE = 0x68; // 0110 1000

		/**
		 * Profile types saved to disk; packages of any other type still count toward progress but
		 * their data is dropped.
		 */
		private int[] downloadType =  {
				CHANNELTABLE,//1
				ANALOGLOCATION,//2
				DIGITALLOCATION,//3
				HIPAUTOTEST,//4
				CMLOCATION,//6
				HIPTABLE,//7
				RETURNPATHLOCATION,//9
				LOCATOR,//103
				TYPE,
		};

		private boolean isDownloadType(int type) {
			for(int i = 0; i < downloadType.length; i++) {
				if(type == downloadType[i])
					return true;
			}
			return false;
		}

		/**
		 * Returns buffer with room for count more bytes, growing it to the larger of double its
		 * capacity or position + count, capped at currentLength + 1. Capacity 1000 full, count
		 * 800, currentLength 5000: max(2000, 1800) = 2000, under the cap 5001. At the cap the same
		 * buffer is returned, and an oversized put then throws.
		 */
		private ByteBuffer reserve(ByteBuffer buffer, int count) {
			long maxCapacity = (long) currentLength + 1;
			if(buffer.remaining() >= count || buffer.capacity() >= maxCapacity)
				return buffer;
			long wanted = Math.max((long) buffer.capacity() * 2, (long) buffer.position() + count);
			ByteBuffer grown = ByteBuffer.allocate((int) Math.min(maxCapacity, wanted));
			((Buffer) buffer).flip();
			grown.put(buffer);
			return grown;
		}

		/**
		 * Dispatches each package by type; exceptions escaping a case are printed and dropped so
		 * the receiving thread keeps running.
		 */
		public void onReceive(Client sender, DataPackage dp) {
			if(dp == null)
				return;	
			
			try {
				switch (dp.type) {
				case MSG_ECHO_DEV_INFO_EXT:
					if(dp.data != null) {
						iDeviceInfo = DeviceInfo.fromBytes(dp.data); 
					}
					// Signalled even when the data is null, so getDeviceInfo returns without
					// waiting out its full timeout.
					Utility.notifyCondition(deviceInfoLock, deviceInfoDone);
					break;
				case MSG_APPROVE:
					if(dp.data != null) {
						// The first byte widens to int with its sign, so 1 gives
						// REGISTER_AUTHORIZE and 0 gives NOT_REGISTER.
						iDeviceInfoReceive = dp.data[0];
					}
					Utility.notifyCondition(deviceInfoLock, deviceInfoDone);
					break;
				case MSG_ECHO_REGISTER:
					if(dp.data != null) {
						iDeviceRegisterReceive = dp.data[0];
					}
					Utility.notifyCondition(deviceInfoLock, deviceInfoDone);
					break;
				case MSG_WF_JOBS_COUNT:
					if(dp.data != null) {
						iJobDetails = DataConverter.bytesToInt(dp.data, 0, false);
					}
					Utility.notifyCondition(receiveJobsLock, receiveJobsDone);
					break;
				// The data holds consecutive 161-byte job records; no signal is sent here, as only
				// the END package publishes the list.
				case MSG_WF_JOBS:{
						if(dp.data != null) {
							int iCount = 0;
							do {
								try {
									byte[] jobDetailsBytes = new byte[161];
									// A trailing partial record makes arraycopy throw, which stops
									// parsing: 400 bytes yield two records (322 bytes) and the
									// last 78 are dropped.
									System.arraycopy(dp.data, iCount, jobDetailsBytes, 0, jobDetailsBytes.length);
									arrayJobDetails.add(new JobDetails(jobDetailsBytes));
									iCount += jobDetailsBytes.length;
								} catch (Exception e) {
									// incomplete record, stop parsing
									break;
								}
							} while(iCount < dp.data.length);
						}
					}
					break;
				case MSG_WF_JOBS_END:{
						if(dp.data != null) {
							int iCount = 0;
							do {
								try {
									byte[] jobDetailsBytes = new byte[161];
									System.arraycopy(dp.data, iCount, jobDetailsBytes, 0, jobDetailsBytes.length);
									arrayJobDetails.add(new JobDetails(jobDetailsBytes));
									iCount += jobDetailsBytes.length;
								} catch (Exception e) {
									// incomplete record, stop parsing
									break;
								}
							} while(iCount < dp.data.length);
						}
						int iTotal = arrayJobDetails.size();
						// Publishes everything gathered since the last END and starts a fresh list
						// for the next request.
						allJobDetails = arrayJobDetails.toArray(new JobDetails[iTotal]);
						arrayJobDetails = new LinkedList<JobDetails>();
						Utility.notifyCondition(receiveJobsLock, receiveJobsDone);
					}
					break;
				// Resets the counters and the cancel flag for a new sync; the count is read with
				// the flag set to true, unlike the job count.
				case MSG_GET_ALL_PROFILES:
					iProfileCount = 0;
					bIsCancelSyncProfile = false;
					iCurrentCount = 0;
					if(dp.data != null) {
						try {
							iProfileCount = DataConverter.bytesToInt(dp.data, 0, true);
							progressChanged(0, iProfileCount);
						} catch (Exception e) {
							e.printStackTrace();
							iProfileCount = 0;
						}
					}
					// Wakes the first wait in syncProfile, which then reads the count.
					Utility.notifyCondition(receiveFileLock, receiveFileDone);
					break;
				case MSG_GET_SERVER_INFO:
					if(dp.data != null) {
						// Copied into a new array that getServerInfo parses after waking.
						dataBuffer = new byte[dp.data.length];
						System.arraycopy(dp.data, 0, dataBuffer, 0, dp.data.length);
					}
					Utility.notifyCondition(serverInfoLock, serverInfoDone);
					break;
				// One chunk of a profile. Index 0 marks a profile's first chunk and advances
				// progress. A chunk with the same name and type as the current file is appended; a
				// different file starts only at index 0, and any other chunk drops the current
				// file.
				case MSG_PROFILE_FILE:
					try {
						if(bIsCancelSyncProfile) {
							Utility.notifyCondition(receiveFileLock, receiveFileDone);
							break;
						}
						profileInfo = new ProfileInfo(dp.data);
						if(profileInfo.index == 0) {
							iCurrentCount++;
							progressChanged(iCurrentCount, iProfileCount);
						}
						if(!isDownloadType(profileInfo.type)) {
							currentFileName = null;
							currentType = 0;
							break;
						}
					} catch (Exception e) {
						break;
					}
					try {
						if(profileInfo.name.equals(currentFileName) && profileInfo.type == currentType) {
							try {
								byteBuffer = reserve(byteBuffer, dp.data.length - profileInfo.headerLength);
								byteBuffer.put(dp.data, profileInfo.headerLength,  dp.data.length - profileInfo.headerLength);
							} catch (Exception e) {
							}
						} else {
							// Both halves require index 0, so any first chunk starts a new file
							// and replaces whatever was being assembled.
							if(currentFileName == null && profileInfo.index == 0 || currentFileName != null && profileInfo.index == 0) {
								currentFileName = profileInfo.name;
								currentType = profileInfo.type;
								currentLength = profileInfo.length;
								// Capacity starts at the smaller of length + 1 and this chunk's
								// payload; reserve grows it later up to length + 1.
								byteBuffer = ByteBuffer.allocate(Math.min(profileInfo.length + 1, dp.data.length - profileInfo.headerLength));
								byteBuffer.put(dp.data, profileInfo.headerLength,  dp.data.length - profileInfo.headerLength);
							} else {
								currentFileName = null;
								currentType = 0;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				// Last package of a profile. When the announced length is below this package's
				// size, the whole file is treated as carried here and a fresh buffer is used;
				// otherwise the data is appended to the current file. The file is written only
				// when the assembled size equals the announced length.
				case MSG_PROFILE_FILE_END: 
					try {
						if(bIsCancelSyncProfile) {
							Utility.notifyCondition(receiveFileLock, receiveFileDone);
							break;
						}
						profileInfo = new ProfileInfo(dp.data);
						if(profileInfo.index == 0) {
							iCurrentCount++;
							progressChanged(iCurrentCount, iProfileCount);
						}
						if(isDownloadType(profileInfo.type)) {
							int iTotal = 0;
							iTotal = dp.data.length;
							if(profileInfo.length < iTotal) {
								currentFileName = profileInfo.name;
								currentType = profileInfo.type;
								currentLength = profileInfo.length;
								byteBuffer = ByteBuffer.allocate(profileInfo.length + 1);
								byteBuffer.put(dp.data, profileInfo.headerLength,  dp.data.length - profileInfo.headerLength);
							} else if(currentFileName != null) {
								byteBuffer = reserve(byteBuffer, dp.data.length - profileInfo.headerLength);
								byteBuffer.put(dp.data, profileInfo.headerLength,  dp.data.length - profileInfo.headerLength);
							}
							if(currentFileName != null) {
								try {
									((Buffer) byteBuffer).flip();
									if(byteBuffer.limit() == profileInfo.length) {
										file = new File(appPathString, currentFileName);
										if(!file.exists()) {
											file.createNewFile();
										}
										fileOutputStream = new FileOutputStream(file);
										// The backing array can be larger than the file, so
										// exactly length bytes are written.
										fileOutputStream.write(Arrays.copyOf(byteBuffer.array(), profileInfo.length));
										fileOutputStream.close();
										fileOutputStream = null;
										byteBuffer = null;
										currentFileName = null;
										currentType = 0;
									}
								}
								catch (Exception ex) {
									currentFileName = null;
									currentType = 0;
									if(fileOutputStream != null) {
										fileOutputStream.close();
										fileOutputStream = null;
									}
								}
							}
						}
						// syncProfile is woken only once the number of started profiles reaches
						// the announced count.
						if(iCurrentCount == iProfileCount)
							Utility.notifyCondition(receiveFileLock, receiveFileDone);
					} catch (Exception e) {
					}
					break;
			}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		/**
		 * Parses the 44-byte profile header: name in bytes 0-31, then type, index and length as
		 * 4-byte integers at 32, 36 and 40. For null or shorter data every field keeps its
		 * default, and type 0 is not a download type, so such packages are not saved.
		 */
		public class ProfileInfo {
			public final int headerLength = 44;
			private String name = null;			//	;32;
			private int type = 0;				//	;4;
			private int index = 0;				//	;4;
			private int length = 0;			//	;4;
			public ProfileInfo(byte[] bytes) {
				if(bytes == null || bytes.length < headerLength)
					return;

				try {
					// Uses the platform default charset; trim removes the zero padding because it
					// strips every char at or below a space.
					name = new String(bytes, 0, 32).trim();
				} catch (Exception e) {
					name = null;
				}

				type = DataConverter.bytesToInt(bytes, 32, true);
				index = DataConverter.bytesToInt(bytes, 32 + 4, true);
				length = DataConverter.bytesToInt(bytes, 32 + 8, true);
			}
		}

		/**
		 * Each list is guarded by its own monitor in the add, remove and notify methods.
		 */
		public LinkedList<ServerClosedEventListener> serverClosedEventListenerList = new LinkedList<ServerClosedEventListener>();
		public LinkedList<ProgressEventListener> progressEventListenersList = new LinkedList<ProgressEventListener>();

		public boolean bIsNormalDisconnect = false;
		
		/**
		 * Called by the client when the link closes; listeners hear of it only when the close was
		 * not requested through disconnect.
		 */
		public void onServerClosed(Client sender) {
			if(!bIsNormalDisconnect) {
				synchronized (serverClosedEventListenerList) {
					for (ServerClosedEventListener listener : serverClosedEventListenerList)
					{
						listener.onServerClosed();
					}
				}
			}
		}
	}
}
