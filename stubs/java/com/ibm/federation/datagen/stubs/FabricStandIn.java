/*
 * Stand-in for a Hyperledger Fabric peer and orderer, for runs and tests on one machine. It speaks
 * the real Fabric gRPC protocol with TLS on loopback, so the Fabric Java SDK and FabricConnection
 * run unchanged against it. It is no Fabric network: it runs no chaincode, endorses every call
 * with status 200 and keeps each channel's ledger in memory, one transaction a block.
 */
package com.ibm.federation.datagen.stubs;

import com.google.protobuf.ByteString;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.hyperledger.fabric.protos.common.Common.Block;
import org.hyperledger.fabric.protos.common.Common.BlockData;
import org.hyperledger.fabric.protos.common.Common.BlockHeader;
import org.hyperledger.fabric.protos.common.Common.BlockMetadata;
import org.hyperledger.fabric.protos.common.Common.ChannelHeader;
import org.hyperledger.fabric.protos.common.Common.Envelope;
import org.hyperledger.fabric.protos.common.Common.Header;
import org.hyperledger.fabric.protos.common.Common.HeaderType;
import org.hyperledger.fabric.protos.common.Common.Payload;
import org.hyperledger.fabric.protos.common.Common.Status;
import org.hyperledger.fabric.protos.common.Configtx.Config;
import org.hyperledger.fabric.protos.common.Configtx.ConfigEnvelope;
import org.hyperledger.fabric.protos.common.Configtx.ConfigGroup;
import org.hyperledger.fabric.protos.common.Configtx.ConfigValue;
import org.hyperledger.fabric.protos.common.Ledger.BlockchainInfo;
import org.hyperledger.fabric.protos.msp.Identities.SerializedIdentity;
import org.hyperledger.fabric.protos.msp.MspConfigPackage.FabricMSPConfig;
import org.hyperledger.fabric.protos.msp.MspConfigPackage.MSPConfig;
import org.hyperledger.fabric.protos.orderer.Ab.BroadcastResponse;
import org.hyperledger.fabric.protos.orderer.Ab.SeekInfo;
import org.hyperledger.fabric.protos.orderer.AtomicBroadcastGrpc;
import org.hyperledger.fabric.protos.peer.Chaincode.ChaincodeInvocationSpec;
import org.hyperledger.fabric.protos.peer.Chaincode.ChaincodeSpec;
import org.hyperledger.fabric.protos.peer.DeliverGrpc;
import org.hyperledger.fabric.protos.peer.EndorserGrpc;
import org.hyperledger.fabric.protos.peer.EventsPackage.DeliverResponse;
import org.hyperledger.fabric.protos.peer.ProposalPackage.ChaincodeAction;
import org.hyperledger.fabric.protos.peer.ProposalPackage.ChaincodeProposalPayload;
import org.hyperledger.fabric.protos.peer.ProposalPackage.Proposal;
import org.hyperledger.fabric.protos.peer.ProposalPackage.SignedProposal;
import org.hyperledger.fabric.protos.peer.ProposalResponsePackage.Endorsement;
import org.hyperledger.fabric.protos.peer.ProposalResponsePackage.ProposalResponse;
import org.hyperledger.fabric.protos.peer.ProposalResponsePackage.ProposalResponsePayload;
import org.hyperledger.fabric.protos.peer.ProposalResponsePackage.Response;
import org.hyperledger.fabric.protos.peer.TransactionPackage.ChaincodeActionPayload;
import org.hyperledger.fabric.protos.peer.TransactionPackage.Transaction;

/**
 * Serves a peer (Endorser, Deliver) and an orderer (AtomicBroadcast) on two loopback ports.
 * Usage: FabricStandIn [peerPort [ordererPort [cryptoDir]]], by default 7051, 7050 and
 * stubs/crypto.
 */
public class FabricStandIn {
    private static final String MSP_ID = "StandInMSP";

    /** One channel's blocks and the Deliver streams that wait for new ones. */
    private static class Ledger {
        final List<Block> blocks = new ArrayList<>();
        final List<StreamObserver<DeliverResponse>> streams = new ArrayList<>();
        /** chaincode, function and arguments of each ordered transaction, in block order */
        final List<List<String>> calls = new CopyOnWriteArrayList<>();
    }

    private final Map<String, Ledger> ledgers = new ConcurrentHashMap<>();
    private final ByteString endorser;
    private final PrivateKey key;
    private final ByteString caCert;
    private final Server peer;
    private final Server orderer;

    public FabricStandIn(int peerPort, int ordererPort, File cryptoDir) throws Exception {
        File cert = new File(cryptoDir, "server.pem");
        File keyFile = new File(cryptoDir, "server-key.pem");
        this.caCert = ByteString.copyFrom(Files.readAllBytes(new File(cryptoDir, "ca.pem").toPath()));
        this.endorser = SerializedIdentity.newBuilder().setMspid(MSP_ID)
                .setIdBytes(ByteString.copyFrom(Files.readAllBytes(cert.toPath()))).build().toByteString();
        String pem = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----|\\s", "");
        this.key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));

        this.peer = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", peerPort))
                .sslContext(GrpcSslContexts.forServer(cert, keyFile).build())
                .addService(new Endorser()).addService(new Deliver()).build().start();
        this.orderer = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", ordererPort))
                .sslContext(GrpcSslContexts.forServer(cert, keyFile).build())
                .addService(new Broadcast()).build().start();
    }

    public int getPeerPort() {
        return this.peer.getPort();
    }

    public int getOrdererPort() {
        return this.orderer.getPort();
    }

    /** The chaincode, function and arguments of each transaction ordered on the channel. */
    public List<List<String>> getCalls(String channelName) {
        return ledger(channelName).calls;
    }

    public void stop() {
        this.peer.shutdownNow();
        this.orderer.shutdownNow();
    }

    private static byte[] sha256(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    /** The chaincode and arguments of a call, read from its ChaincodeProposalPayload. */
    private static ChaincodeSpec chaincodeSpec(ByteString proposalPayload) throws Exception {
        return ChaincodeInvocationSpec.parseFrom(ChaincodeProposalPayload.parseFrom(proposalPayload).getInput()).getChaincodeSpec();
    }

    private static ChannelHeader channelHeader(Envelope envelope) throws Exception {
        return ChannelHeader.parseFrom(Payload.parseFrom(envelope.getPayload()).getHeader().getChannelHeader());
    }

    /** The channel's ledger, made with its config block 0 the first time the channel is named. */
    private Ledger ledger(String channelName) {
        // Any channel name gets a ledger on first mention, by query, Deliver or broadcast, whereas
        // a Fabric peer serves a channel only after it is created and the peer has joined it.
        return this.ledgers.computeIfAbsent(channelName, name -> {
            // Block 0 holds only an Application group with this one MSP and its CA, with no
            // Orderer group or policies, unlike a Fabric channel config block.
            MSPConfig msp = MSPConfig.newBuilder().setType(0).setConfig(FabricMSPConfig.newBuilder()
                    .setName(MSP_ID).addRootCerts(this.caCert).build().toByteString()).build();
            ConfigGroup org = ConfigGroup.newBuilder()
                    .putValues("MSP", ConfigValue.newBuilder().setValue(msp.toByteString()).build()).build();
            ConfigGroup channelGroup = ConfigGroup.newBuilder().putGroups("Application",
                    ConfigGroup.newBuilder().putGroups(MSP_ID, org).build()).build();
            Payload payload = Payload.newBuilder()
                    .setHeader(Header.newBuilder().setChannelHeader(ChannelHeader.newBuilder()
                            .setType(HeaderType.CONFIG_VALUE).setChannelId(name).build().toByteString()))
                    .setData(ConfigEnvelope.newBuilder().setConfig(Config.newBuilder().setChannelGroup(channelGroup))
                            .build().toByteString()).build();
            Ledger ledger = new Ledger();
            append(ledger, Envelope.newBuilder().setPayload(payload.toByteString()).build());
            return ledger;
        });
    }

    /** Cuts the next block of the ledger around one envelope and sends it on every open stream. */
    private static Block append(Ledger ledger, Envelope envelope) {
        synchronized (ledger) {
            try {
                ByteString previousHash = ledger.blocks.isEmpty() ? ByteString.EMPTY
                        : ByteString.copyFrom(sha256(ledger.blocks.get(ledger.blocks.size() - 1).getHeader().toByteArray()));
                BlockMetadata.Builder metadata = BlockMetadata.newBuilder();
                // The other entries stay empty, where a Fabric orderer writes its block signatures
                // into entry 0; the filter marks the transaction VALID without the
                // endorsement-policy and read-write checks a Fabric peer performs.
                for (int i = 0; i < 4; i++) // entry 2 is the transactions filter: one byte, 0 for VALID
                    metadata.addMetadata(i == 2 ? ByteString.copyFrom(new byte[1]) : ByteString.EMPTY);
                Block block = Block.newBuilder()
                        .setHeader(BlockHeader.newBuilder().setNumber(ledger.blocks.size()).setPreviousHash(previousHash)
                                .setDataHash(ByteString.copyFrom(sha256(envelope.toByteArray()))))
                        .setData(BlockData.newBuilder().addData(envelope.toByteString()))
                        .setMetadata(metadata).build();
                ledger.blocks.add(block);
                ledger.streams.removeIf(stream -> {
                    try {
                        stream.onNext(DeliverResponse.newBuilder().setBlock(block).build());
                        return false;
                    } catch (RuntimeException ex) { // the stream's client has gone: drop it
                        return true;
                    }
                });
                return block;
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    private class Endorser extends EndorserGrpc.EndorserImplBase {
        @Override
        public void processProposal(SignedProposal signed, StreamObserver<ProposalResponse> responses) {
            try {
                // Neither the proposal's signature nor its creator is checked, whereas a Fabric
                // peer rejects a proposal whose signature does not verify against the channel's
                // MSPs.
                Proposal proposal = Proposal.parseFrom(signed.getProposalBytes());
                ChaincodeSpec spec = chaincodeSpec(proposal.getPayload());
                String chaincode = spec.getChaincodeId().getName();
                List<ByteString> args = spec.getInput().getArgsList();
                String function = args.isEmpty() ? "" : args.get(0).toStringUtf8();

                ByteString payload = ByteString.EMPTY;
                if (chaincode.equals("cscc") && function.equals("GetConfigBlock")) {
                    Ledger ledger = ledger(args.get(1).toStringUtf8());
                    synchronized (ledger) {
                        payload = ledger.blocks.get(0).toByteString();
                    }
                } else if (chaincode.equals("qscc") && function.equals("GetChainInfo")) {
                    Ledger ledger = ledger(args.get(1).toStringUtf8());
                    synchronized (ledger) {
                        BlockHeader last = ledger.blocks.get(ledger.blocks.size() - 1).getHeader();
                        payload = BlockchainInfo.newBuilder().setHeight(ledger.blocks.size())
                                .setCurrentBlockHash(ByteString.copyFrom(sha256(last.toByteArray())))
                                .setPreviousBlockHash(last.getPreviousHash()).build().toByteString();
                    }
                }
                Response response = Response.newBuilder().setStatus(200).setPayload(payload).build();
                ByteString responsePayload = ProposalResponsePayload.newBuilder()
                        .setProposalHash(ByteString.copyFrom(sha256(signed.getProposalBytes().toByteArray())))
                        .setExtension(ChaincodeAction.newBuilder().setResponse(response)
                                .setChaincodeId(spec.getChaincodeId()).build().toByteString()).build().toByteString();
                Signature signature = Signature.getInstance("SHA256withECDSA");
                signature.initSign(FabricStandIn.this.key);
                signature.update(responsePayload.concat(FabricStandIn.this.endorser).toByteArray());

                responses.onNext(ProposalResponse.newBuilder().setVersion(1).setResponse(response).setPayload(responsePayload)
                        .setEndorsement(Endorsement.newBuilder().setEndorser(FabricStandIn.this.endorser)
                                .setSignature(ByteString.copyFrom(signature.sign()))).build());
                responses.onCompleted();
            } catch (Exception ex) {
                responses.onError(io.grpc.Status.INVALID_ARGUMENT.withDescription(ex.toString()).asException());
            }
        }
    }

    private class Deliver extends DeliverGrpc.DeliverImplBase {
        @Override
        public StreamObserver<Envelope> deliver(StreamObserver<DeliverResponse> responses) {
            List<Ledger> joined = new ArrayList<>();
            Runnable leave = () -> {
                for (Ledger ledger : joined) {
                    synchronized (ledger) {
                        ledger.streams.remove(responses);
                    }
                }
            };
            // a client that goes away after its half-close cancels the call rather than sending an error
            ((ServerCallStreamObserver<DeliverResponse>) responses).setOnCancelHandler(leave);
            return new StreamObserver<Envelope>() {
                @Override
                public void onNext(Envelope envelope) {
                    try {
                        Ledger ledger = ledger(channelHeader(envelope).getChannelId());
                        SeekInfo seek = SeekInfo.parseFrom(Payload.parseFrom(envelope.getPayload()).getData());
                        synchronized (ledger) {
                            // Only the start position is read; the stop position is ignored and no
                            // closing status is sent, so the stream keeps getting new blocks,
                            // whereas Fabric ends a deliver stream once its stop block is sent.
                            int start = seek.getStart().hasSpecified() ? (int) seek.getStart().getSpecified().getNumber()
                                    : seek.getStart().hasOldest() ? 0 : ledger.blocks.size() - 1;
                            for (Block block : ledger.blocks.subList(Math.min(start, ledger.blocks.size()), ledger.blocks.size()))
                                responses.onNext(DeliverResponse.newBuilder().setBlock(block).build());
                            ledger.streams.add(responses);
                            joined.add(ledger);
                        }
                    } catch (Exception ex) {
                        responses.onNext(DeliverResponse.newBuilder().setStatus(Status.BAD_REQUEST).build());
                    }
                }

                @Override
                public void onError(Throwable t) {
                    leave.run();
                }

                @Override
                public void onCompleted() {
                    // the client half-closes after its request: the stream stays open for new blocks
                }
            };
        }
    }

    private class Broadcast extends AtomicBroadcastGrpc.AtomicBroadcastImplBase {
        @Override
        public StreamObserver<Envelope> broadcast(StreamObserver<BroadcastResponse> responses) {
            return new StreamObserver<Envelope>() {
                @Override
                public void onNext(Envelope envelope) {
                    try {
                        String channelName = channelHeader(envelope).getChannelId();
                        Transaction transaction = Transaction.parseFrom(Payload.parseFrom(envelope.getPayload()).getData());
                        ChaincodeSpec spec = chaincodeSpec(ChaincodeActionPayload.parseFrom(
                                transaction.getActions(0).getPayload()).getChaincodeProposalPayload());
                        List<String> call = new ArrayList<>();
                        call.add(spec.getChaincodeId().getName());
                        for (ByteString arg : spec.getInput().getArgsList())
                            call.add(arg.toStringUtf8());

                        Ledger ledger = ledger(channelName);
                        Block block;
                        synchronized (ledger) {
                            // The envelope is cut into a block at once without checking its
                            // endorsements or signature, whereas a Fabric orderer batches
                            // envelopes by its batch settings.
                            block = append(ledger, envelope);
                            ledger.calls.add(call);
                        }
                        System.out.println("ordered: channel " + channelName + ", chaincode " + call.get(0) + ", function "
                                + call.get(1) + ", args " + call.subList(2, call.size()) + ", block " + block.getHeader().getNumber());
                        responses.onNext(BroadcastResponse.newBuilder().setStatus(Status.SUCCESS).build());
                    } catch (Exception ex) {
                        responses.onNext(BroadcastResponse.newBuilder().setStatus(Status.BAD_REQUEST).setInfo(ex.toString()).build());
                    }
                }

                @Override
                public void onError(Throwable t) {
                }

                @Override
                public void onCompleted() {
                    responses.onCompleted();
                }
            };
        }
    }

    public static void main(String[] args) throws Exception {
        int peerPort = args.length > 0 ? Integer.parseInt(args[0]) : 7051;
        int ordererPort = args.length > 1 ? Integer.parseInt(args[1]) : 7050;
        File cryptoDir = new File(args.length > 2 ? args[2] : "stubs/crypto");
        FabricStandIn standIn = new FabricStandIn(peerPort, ordererPort, cryptoDir);
        System.out.println("Fabric stand-in: peer on localhost:" + standIn.getPeerPort()
                + ", orderer on localhost:" + standIn.getOrdererPort());
        standIn.peer.awaitTermination();
    }
}
