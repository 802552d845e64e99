/*
 * Adds the cluster's command codes and exchanges to the base protocol: sending a packed
 * configuration and getting its result, announcing input and close, reporting model
 * initialization, and signalling whether a configuration follows. Each exchange pairs a sending
 * method on one peer with a receiving method on the other. The receiver asserts the command it
 * expects, so both peers must make their calls in the same order.
 */
package com.garnolor.simplecluster.io;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.simplecluster.model.ConfigurationPackHelper;
import com.garnolor.simplecluster.modelrunner.ModelRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SCRemoteProtocol extends SCAbstractRemoteProtocol {

	/**
	 * These command codes share one int space with the base class's CMD_COMPRESS of 1, and every
	 * value here is distinct.
	 */
	public static final int CMD_SEND_CONFIG = 10;
	public static final int CMD_SEND_COLS = 40;

	public static final int CMD_CLOSE = 30;
	public static final int CMD_INPUT = 20;

	private static final int START_INITIALIZING_MODEL_CMD = 50;
	private static final int MODEL_INITIALIZATION_FAILED = 60;
	private static final int MODEL_INITIALIZATION_SUCCESS = 70;
	
	private static final int CONFIG_INITIALIZATION_START = 80;
	private static final int CONFIG_NOT_SENT = 90;
	
	public SCRemoteProtocol(InputStream is, OutputStream os, ILogger logger) {
		super(is, os, logger);
	}

	public void sendClose() throws IOException {
		sendCmd(CMD_CLOSE);
	}

	public void sendInput() throws IOException {
		sendCmd(CMD_INPUT);
	}

	public String sendConfiguration(IFileSystem fs, String fileName) throws IOException {
		sendCmd(CMD_SEND_CONFIG);
		byte[] packConfiguration = ConfigurationPackHelper.packConfiguration(fs, fileName);
		sendData(packConfiguration);

		flush();

		// Returns null if the peer unpacked the configuration, otherwise the peer's error text.
		return receiveResult();
	}

	public ConfigurationPackHelper.UnpackMessenger receiveConfiguration(IFileSystem fs) throws IOException {
		int cmd = receiveCmd();
		AssertUtil.assertEquals(cmd, CMD_SEND_CONFIG, "Expected configuration file command.");

		ConfigurationPackHelper.UnpackMessenger confFile = null;
		// Any failure while receiving or unpacking is reported back with sendErr and yields null,
		// so the sender's receiveResult still gets an answer. A wrong command fails before this
		// point.
		try {
			byte[] packedConfiguration = receiveData();
			confFile = ConfigurationPackHelper.unpackConfiguration(fs, packedConfiguration);
		} catch (Exception e) {
			sendErr(e.getLocalizedMessage());
			return null;
		}
		sendOk();
		return confFile;
	}

	public void startInitializingModel() throws IOException {
		sendCmd(START_INITIALIZING_MODEL_CMD);
	}

	public void modelInitializationFailed(ModelRunner.ModelRunnerInitException e) throws IOException {
		sendCmd(MODEL_INITIALIZATION_FAILED);
		send(e.getLocalizedMessage());
	}

	public void modelInitializationSuccess() throws IOException {
		sendCmd(MODEL_INITIALIZATION_SUCCESS);
	}

	public String modelInitializing() throws IOException {
		int cmd = receiveCmd();
		AssertUtil.assertEquals(START_INITIALIZING_MODEL_CMD, cmd, "Internal error.");

		// After START_INITIALIZING_MODEL_CMD, MODEL_INITIALIZATION_SUCCESS returns null and
		// MODEL_INITIALIZATION_FAILED returns the sent message; any other code fails the
		// assertion.
		cmd = receiveCmd();
		if (cmd == MODEL_INITIALIZATION_SUCCESS) {
			return null;
		} else {
			AssertUtil.assertEquals(MODEL_INITIALIZATION_FAILED, cmd, "Internal error.");
			return receiveString();
		}
	}
	
	public void configInitializationStarted() throws IOException {
		sendCmd(CONFIG_INITIALIZATION_START);
	}

	public void configInitializationNotSent() throws IOException {
		sendCmd(CONFIG_NOT_SENT);
	}
	
	/**
	 * @return true if the configuration sending has started, false if the configuration was not sent
	 */
	public boolean isConfigInitializationStarted() throws IOException {
		int cmd = receiveCmd();
		
		if(cmd == CONFIG_INITIALIZATION_START) {
			return true;
		}
		
		// Any code other than the two expected ones fails this assertion.
		AssertUtil.assertTrue(cmd == CONFIG_NOT_SENT, "Internal error.");
		
		return false;
	}
}
