package com.ibm.federation.datagen.connection;

import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.hyperledger.fabric.sdk.BlockchainInfo;
import org.hyperledger.fabric.sdk.ChaincodeResponse;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.ProposalResponse;
import org.hyperledger.fabric.sdk.TransactionProposalRequest;
import org.hyperledger.fabric.sdk.security.CryptoSuite;

/**
 * Connection to the channels of one peer and one orderer, with one user as the client context.
 * A channel is joined the first time its name is used and kept for later calls.
 */
public class FabricConnection {
    private static final Logger LOGGER = Logger.getLogger(FabricConnection.class.getName());
    /**
     * How long one attempt waits for the commit event of its transaction.
     */
    private static final long COMMIT_WAIT_SECONDS = 30;

    private HFClient client;
    private String peerName;
    private String peerURL;
    private Properties peerProperties;
    private String ordererName;
    private String ordererURL;
    private Properties ordererProperties;

    /**
     * @param config The connection settings; the peer is read from PEER_URL,
     *        PEER_TLS_CA_CERT_FILE and PEER_TLS_HOSTNAME_OVERRIDE.
     * @param user The user that signs proposals and transactions.
     * @param ordererName The orderer's TLS host name, used as its name and hostnameOverride.
     * @param ordererURL The orderer's URL.
     * @param ordererCert The PEM file of the CA that signed the orderer's TLS certificate.
     */
    public FabricConnection(Properties config, FabricUser user, String ordererName, String ordererURL, String ordererCert) throws Exception {
        this.client = HFClient.createNewInstance();
        this.client.setCryptoSuite(CryptoSuite.Factory.getCryptoSuite());
        this.client.setUserContext(user);

        this.peerName = config.getProperty("PEER_TLS_HOSTNAME_OVERRIDE");
        this.peerURL = config.getProperty("PEER_URL");
        this.peerProperties = endpointProperties(config.getProperty("PEER_TLS_CA_CERT_FILE"), this.peerName);
        this.ordererName = ordererName;
        this.ordererURL = ordererURL;
        this.ordererProperties = endpointProperties(ordererCert, ordererName);
    }

    private static Properties endpointProperties(String pemFile, String hostname) {
        Properties properties = new Properties();
        if (pemFile != null)
            properties.setProperty("pemFile", pemFile);
        if (hostname != null)
            properties.setProperty("hostnameOverride", hostname);
        return properties;
    }

    /**
     * Returns the channel of that name, joined and initialized on its first use. A channel whose
     * initialization fails is dropped, so the next call tries again.
     */
    private synchronized Channel getChannel(String channelName) throws Exception {
        Channel channel = this.client.getChannel(channelName);
        if (channel != null)
            return channel;
        channel = this.client.newChannel(channelName);
        try {
            channel.addPeer(this.client.newPeer(this.peerName, this.peerURL, this.peerProperties));
            channel.addOrderer(this.client.newOrderer(this.ordererName, this.ordererURL, this.ordererProperties));
            return channel.initialize();
        } catch (Exception ex) {
            channel.shutdown(true);
            throw ex;
        }
    }

    /**
     * Asks the channel's peer for the ledger's height and hashes.
     * @param channelName The channel name.
     * @return The channel's BlockchainInfo.
     */
    public BlockchainInfo getLedgerInfo(String channelName) throws Exception {
        return getChannel(channelName).queryBlockchainInfo();
    }

    /**
     * Endorses one chaincode call, sends it to the orderer and waits until it is committed.
     */
    private void sendTransaction(String channelName, String chaincodeName, String functionName, String[] args) throws Exception {
        Channel channel = getChannel(channelName);
        TransactionProposalRequest request = this.client.newTransactionProposalRequest();
        request.setChaincodeName(chaincodeName);
        request.setFcn(functionName);
        request.setArgs(args);

        Collection<ProposalResponse> responses = channel.sendTransactionProposal(request);
        for (ProposalResponse response : responses) {
            if (response.getStatus() != ChaincodeResponse.Status.SUCCESS || !response.isVerified())
                throw new Exception("Proposal " + functionName + " not endorsed by " + response.getPeer().getName()
                        + ": " + response.getStatus() + " " + response.getMessage());
        }
        channel.sendTransaction(responses).get(COMMIT_WAIT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Sends one chaincode call as a transaction, trying again after each failed attempt.
     * @param channelName The channel name.
     * @param chaincodeName The chaincode name.
     * @param functionName The chaincode function.
     * @param args The function's arguments.
     * @param attempts How many times the transaction is tried at most.
     * @throws Exception naming the function and the last cause, when every attempt failed.
     */
    public void sendTransactionWithAttempts(String channelName, String chaincodeName, String functionName, String[] args, int attempts) throws Exception {
        Exception lastCause = null;
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                sendTransaction(channelName, chaincodeName, functionName, args);
                return;
            } catch (Exception ex) {
                lastCause = ex;
                LOGGER.log(Level.WARNING, "Attempt " + attempt + " of " + attempts + " for " + functionName + " failed: " + ex);
            }
        }
        throw new Exception("Transaction " + functionName + " failed after " + attempts + " attempts", lastCause);
    }
}
