/*
 * Stand-in for a MongoDB server, for the tests and the example: mongo-java-server's in-memory backend,
 * extended only as far as the driver needs to run sessions and transactions against it. Its isMaster
 * reply announces logicalSessionTimeoutMinutes, and it acknowledges commitTransaction and abortTransaction.
 * It keeps no transaction of its own: writes apply at once, and an abort undoes nothing.
 */
package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

public class MongoStandIn extends MemoryBackend {

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		if (command.equalsIgnoreCase("commitTransaction") || command.equalsIgnoreCase("abortTransaction")) {
			return new Document("ok", 1.0);
		}
		Document response = super.handleCommand(channel, databaseName, command, query);
		if (command.equalsIgnoreCase("isMaster")) {
			response.put("logicalSessionTimeoutMinutes", 30);
		}
		return response;
	}

	// serves the stand-in on localhost, on the port given as the argument (27017 when none), until stopped
	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		new MongoServer(new MongoStandIn()).bind("localhost", port);
		System.out.println("MongoDB stand-in serving on localhost:" + port);
	}
}
