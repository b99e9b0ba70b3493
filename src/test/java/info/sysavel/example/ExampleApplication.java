package info.sysavel.example;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;

/**
 * Starts an in-memory MongoDB and the application, with its embedded JMS broker, then places an
 * order for each argument; the Quartz job publishes the events to the order queue.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        OrderService orderService = new SpringApplicationBuilder(ExampleApplication.class)
                .properties("spring.data.mongodb.uri=" + startMongoServer())
                .run(args)
                .getBean(OrderService.class);
        for (String item : args) {
            orderService.placeOrder(item);
        }
    }

    /**
     * @return The connection string of a new in-memory MongoDB on a free localhost port
     */
    public static String startMongoServer() {
        MongoServer mongoServer = new MongoServer(new MemoryBackend());
        mongoServer.bind("localhost", 0);
        return "mongodb://localhost:" + mongoServer.getLocalAddress().getPort() + "/example";
    }
}
