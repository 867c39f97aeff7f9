/*
 * Seeds a Fabric channel with chaincode transactions from the command line. main parses the
 * top-level options into this object's fields and the chosen subcommand into mode, opens the
 * connection through the base class, then picks a flow generator by datagenType. Each generator
 * yields groups of flows, where a flow is an ordered list of (function name, arguments) pairs.
 * Every group is handed in turn to runMode, which sends it either one transaction at a time or in
 * concurrent rounds that keep each flow's order. createConnection must run before any transaction
 * is sent.
 */
package com.ibm.federation.datagen;

import com.ibm.federation.datagen.networks.insurance.InsuranceFlows;
import com.ibm.federation.datagen.networks.marblebank.MarbleBankFlows;
import com.ibm.federation.datagen.networks.paymentcc.PaymentCCFlows;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.hyperledger.fabric.sdk.exception.InvalidArgumentException;
import org.hyperledger.fabric.sdk.exception.ProposalException;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.ParseResult;
import picocli.CommandLine.UnmatchedArgumentException;

// Generates transactions by generating flows and sending them
@Command(description = "A seed utility for batch-creating transactions")
public class GenerateTransactions extends GenerateTransactionsBase{
	/**
	 * Assigned in the static block only after Logging.initializeLogging has loaded the logging
	 * configuration, so this logger is created under the configured levels and handlers.
	 */
	private static Logger LOGGER;
	
	@Option(names = { "-f", "--flows" }, required = true, description = "The number of flows to generate for seeding.")
	private Integer numFlows;
	     
	/**
	 * Passed unchanged as the attempt count to sendTransactionWithAttempts for every transaction;
	 * 60 when the option is absent.
	 */
	@Option(names = { "-a", "--attempts" }, defaultValue = "60", description = "The number of attempts per flow to execute.")
	private Integer numAttempts;

	@Option(names = { "-c", "--config-file" }, required = true, description= "The configuration file with channel connection details.")
	private String cfgFilePath;

	@Option(names = { "-d", "--datagen-type" }, required = true, description= "The type of chaincode that is used (insurance, marblebank, paymentcc)")
	private String datagenType;
	
	@Option(names = { "-n", "--channel-name" }, required = true, description= "The channel name")
	private String channelName;

	@Option(names = { "-p", "--chaincode-name" }, required = true, description= "The chaincode name")
	private String chaincodeName;

    /**
     * Parse result of the matched subcommand, set by main; runMode reads its name and, for
     * seed-concurrent, its threads option. Stays null until main has parsed the arguments.
     */
    private ParseResult mode;

	static {
		Logging.initializeLogging();
		LOGGER = Logger.getLogger(GenerateTransactions.class.getName());
	}

	public void executeInsuranceFlows(int numberOfFlows) throws Exception{
		InsuranceFlows insuranceFlowsGenerator = new InsuranceFlows(LOGGER);

		// Read by position: indexes 0 to 5 map to the six groups below, each a list of flows whose
		// entries pair a chaincode function name with its arguments. A result with fewer than six
		// groups throws IndexOutOfBoundsException here.
		List<List<List<Map.Entry<String,String[]>>>> insuranceFlows = insuranceFlowsGenerator.generateFlows(LOGGER, numberOfFlows);

		List<List<Map.Entry<String,String[]>>> nonTheftReimburseFlows = insuranceFlows.get(0);
		List<List<Map.Entry<String,String[]>>> nonTheftRepairFlows = insuranceFlows.get(1);
		List<List<Map.Entry<String,String[]>>> nonTheftRejectFlows = insuranceFlows.get(2);
		List<List<Map.Entry<String,String[]>>> theftPoliceConfirmsThenInsuranceReimbursesFlows = insuranceFlows.get(3);
		List<List<Map.Entry<String,String[]>>> theftPoliceRejectsFlows = insuranceFlows.get(4);
		List<List<Map.Entry<String,String[]>>> theftPoliceConfirmsThenInsuranceRejectsFlows = insuranceFlows.get(5);

		LOGGER.info("Running "+nonTheftReimburseFlows.size()+"nonTheftReimburseFlows");
		// Each runMode call finishes its whole group before returning, so the six groups are
		// seeded strictly one after another.
		runMode(nonTheftReimburseFlows);

		LOGGER.info("Running "+nonTheftRepairFlows.size()+"nonTheftRepairFlows");
		runMode(nonTheftRepairFlows);

		LOGGER.info("Running "+nonTheftRejectFlows.size()+"nonTheftRejectFlows");
		runMode(nonTheftRejectFlows);

		LOGGER.info("Running "+theftPoliceConfirmsThenInsuranceReimbursesFlows.size()+" theftPoliceConfirmsThenInsuranceReimbursesFlows");
		runMode(theftPoliceConfirmsThenInsuranceReimbursesFlows);

		LOGGER.info("Running "+theftPoliceRejectsFlows.size()+"theftPoliceRejectsFlows");
		runMode(theftPoliceRejectsFlows);

		LOGGER.info("Running "+theftPoliceConfirmsThenInsuranceRejectsFlows.size()+" theftPoliceConfirmsThenInsuranceRejectsFlows");
		runMode(theftPoliceConfirmsThenInsuranceRejectsFlows);
	}

	public void executePaymentCCFlows(int numberOfFlows) throws Exception{
		PaymentCCFlows paymentCCFlowsGenerator = new PaymentCCFlows(LOGGER);

		// Same nested shape as the insurance result, read here by position 0 to 3.
		List<List<List<Map.Entry<String,String[]>>>> paymentCCFlows = paymentCCFlowsGenerator.generateFlows(LOGGER, numberOfFlows);

		List<List<Map.Entry<String,String[]>>> oneAccountPaymentValidFlows = paymentCCFlows.get(0);
		List<List<Map.Entry<String,String[]>>> oneAccountCreditPaymentValidFlows = paymentCCFlows.get(1);
		List<List<Map.Entry<String,String[]>>> fullPaymentValidFlows = paymentCCFlows.get(2);
		List<List<Map.Entry<String,String[]>>> fullPaymentInvalidFlows = paymentCCFlows.get(3);

		LOGGER.info("Running "+oneAccountPaymentValidFlows.size()+"oneAccountPaymentValidFlows");
		runMode(oneAccountPaymentValidFlows);

		LOGGER.info("Running "+oneAccountCreditPaymentValidFlows.size()+"oneAccountCreditPaymentValidFlows");
		runMode(oneAccountCreditPaymentValidFlows);

		LOGGER.info("Running "+fullPaymentValidFlows.size()+"fullPaymentValidFlows");
		runMode(fullPaymentValidFlows);

		LOGGER.info("Running "+fullPaymentInvalidFlows.size()+"fullPaymentInvalidFlows");
		runMode(fullPaymentInvalidFlows);
	}

	public void executeMarbleBankFlows(int numberOfFlows) throws Exception{
		new MarbleBankFlows(LOGGER);
	}

	/**
	 * Dispatches on the subcommand name stored in mode. A null mode throws NullPointerException on
	 * the first call, and an unknown name throws one explicitly; both reach the same catch, which
	 * logs and exits with status 1.
	 */
	public void runMode(List<List<Map.Entry<String,String[]>>> flows) throws Exception {
        try {
		if(mode.commandSpec().name().equals("seed-sequential")) {
			seedSequential(flows);
		} else if(mode.commandSpec().name().equals("seed-concurrent")) {
			// matchedOptionValue accepts the option name without dashes and falls back to 1 if -t
			// was not matched, although the subcommand declares it required.
			Integer numThreads = mode.matchedOptionValue("threads",1);
			seedConcurrent(flows,numThreads);
		} else {
			throw new NullPointerException(); //set the same error as that thrown while mode is null
		}
        } catch (NullPointerException ex) {
			LOGGER.log(Level.SEVERE, "Unrecognized Mode: Must choose from 'seed-concurrent' or 'seed-sequential'",ex);
			System.exit(1);
        }
	}

	/**
	 * Consumes flows in rounds: each round takes the head transaction off every remaining flow and
	 * runs that batch through the pool, and invokeAll waits for the whole batch before the next
	 * round starts. Step n+1 of a flow therefore never starts before step n has finished, while
	 * steps of different flows run in parallel. Example: flows A=[a1,a2] and B=[b1] send a1 and b1
	 * together, drop B, then send a2 alone. The outer list and every flow must support removal
	 * through their iterators, and all are left empty afterwards.
	 */
	public void seedConcurrent(List<List<Map.Entry<String,String[]>>> flows, Integer numThreads) {
		LOGGER.info("Sending transactions concurrently...");
		// A new pool of numThreads threads per call, shut down only once every round is done.
		ExecutorService service = Executors.newFixedThreadPool(numThreads);

		// While there are still flows
		while(!flows.isEmpty()){
			List<Callable<Void>> transactions = new ArrayList<>();

			// Retrieve the first transaction in each flow and add to list of transactions
			Iterator<List<Map.Entry<String, String[]>>> flowsIterator = flows.iterator();
			while(flowsIterator.hasNext()){
				List<Map.Entry<String, String[]>> flow = flowsIterator.next();
				Iterator<Map.Entry<String, String[]>> txIterator = flow.iterator();

				// Each flow must be non-empty here, since next() on an empty flow throws
				// NoSuchElementException. The callable holds txEntry itself, so removing it from
				// the flow below does not change what gets sent.
				Map.Entry<String, String[]> txEntry = txIterator.next();
				Callable<Void> txCallable = new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						sendTransaction(txEntry.getKey(), txEntry.getValue());
						return null;
					}
				};
				txIterator.remove();

				// A flow whose last transaction was just taken is dropped from the list, which is
				// what lets the outer loop end.
				if(!txIterator.hasNext()){
					flowsIterator.remove();
				}

				transactions.add(txCallable);
			}

			try {
				List<Future<Void>> futures = service.invokeAll(transactions);
				for(Future<Void> future : futures){
					try {
						// A failed transaction is only logged; the rest of its flow still runs in
						// later rounds.
						future.get(10, TimeUnit.SECONDS);
					}catch(ExecutionException ex){ 
						LOGGER.log(Level.SEVERE, "The transaction failed to execute", ex); 
					} catch(TimeoutException ex) {
						LOGGER.log(Level.SEVERE, "The transaction took too long to execute", ex); 
                    }
                }
			} catch(InterruptedException ex) { LOGGER.log(Level.SEVERE, "The transaction was interrupted", ex); }
    }

    service.shutdown();
    LOGGER.info("Transactions sent concurrently");
	}

	/**
	 * Sends each flow to completion, one flow after another, without modifying the lists. Unlike
	 * seedConcurrent, any exception from sendTransaction propagates and stops the seeding.
	 */
	public void seedSequential(List<List<Map.Entry<String, String[]>>> flows) throws ProposalException, InvalidArgumentException, InterruptedException, Exception {
	    LOGGER.info("Sending transactions sequentially...");
		for (List<Map.Entry<String, String[]>> flowItem : flows) {
			for (Map.Entry<String, String[]> item : flowItem) {
				sendTransaction(item.getKey(), item.getValue()); 
        }
	    }
	    LOGGER.info("Transactions sent sequentially");
  }

	/**
	 * Uses the connection, channel, chaincode and attempt count prepared by main. If
	 * createConnection has not run, getConnection returns null and the call throws
	 * NullPointerException, which is logged before exiting with status 1.
	 */
	private void sendTransaction(String functionName, String[] args) throws Exception {
		try {
    	this.getConnection().sendTransactionWithAttempts(this.channelName, this.chaincodeName, functionName,
         args, this.numAttempts);
		} catch (NullPointerException ex) {
      LOGGER.log(Level.SEVERE, "Unable to load client connection to channel", ex);
      System.exit(1);
		}
  }

	/**
	 * The order matters: arguments are parsed before the connection is created, the connection
	 * exists before the block height is read, and flows run only after both.
	 */
	public static void main(String[] args) throws Exception {
		GenerateTransactions seeder = new GenerateTransactions();
		//Create CLI
		@Command(name = "seed-sequential")
		class SeedSequentialMode {
		}

		// These local classes give picocli a subcommand spec; the -t value is read back through
		// mode rather than from this field.
		@Command(name = "seed-concurrent")
		class SeedConcurrentMode {
			@Option(names = { "-t", "--threads" }, required = true, description = "The number of threads to use during concurrent execution.")
			Integer numThreads;
    }

    CommandLine cmdLine = new CommandLine(seeder).addSubcommand("seed-concurrent", new SeedConcurrentMode())
         .addSubcommand("seed-sequential", new SeedSequentialMode());

		try {
			// subcommand() returns null when no subcommand name was given, which the last branch
			// below turns into a usage error.
			seeder.mode = cmdLine.parseArgs(args).subcommand();

			if(cmdLine.isUsageHelpRequested()) {
        cmdLine.usage(System.out);
    	  System.exit(0);
			} else if(cmdLine.isVersionHelpRequested()) {
        cmdLine.printVersionHelp(System.out);
        System.exit(0);
			} else if(seeder.mode == null) {
        Map<String,CommandLine> subCmds = cmdLine.getSubcommands();
        Set<String> subCmdNames = subCmds.keySet();
        // Raised as a ParameterException so it goes through the same reporting as picocli's own
        // parse errors.
        throw new ParameterException(cmdLine,"Must choose subcommand from: " + String.join(", ", subCmdNames));
			}
		} catch(ParameterException ex) {
			System.err.println(ex.getMessage());
      // printSuggestions returns false when it has no close match to offer, in which case the full
      // usage is printed instead.
      if(!UnmatchedArgumentException.printSuggestions(ex, System.err)) 
      	ex.getCommandLine().usage(System.err);
      System.exit(1);
		}
		seeder.createConnection(seeder.cfgFilePath);
    try {
      // An interrupt during this pause restores the thread's interrupt flag and lets startup
      // continue rather than aborting.
      Thread.sleep(3000);
		} catch(InterruptedException ex) { Thread.currentThread().interrupt(); }
		// Logs the channel's block height before any seeding, giving a baseline to compare against
		// afterwards.
		LOGGER.info("Current Block Height: " + seeder.getConnection().getLedgerInfo(seeder.channelName).getHeight());
		//Run based on datagen type
		switch (seeder.datagenType) {
			case "insurance":
				seeder.executeInsuranceFlows(seeder.numFlows);
				break;
			case "paymentcc":
				seeder.executePaymentCCFlows(seeder.numFlows);
				break;
			case "marblebank":
				seeder.executeMarbleBankFlows(seeder.numFlows);
				break;
			// An unknown type exits with status 1 only after the connection has already been
			// opened.
			default:
				LOGGER.severe("datagen type invalid");
				System.exit(1);
		}
	}
}
