package info.sysavel.example;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Base of the tests that load the example application, with its own in-memory MongoDB and embedded
 * broker; the Quartz scheduler stays in standby unless a test class starts it.
 */
@SpringBootTest(classes = ExampleApplication.class, properties = "spring.quartz.auto-startup=false")
public abstract class ExampleContextTest {

    @DynamicPropertySource
    static void mongoServer(DynamicPropertyRegistry registry) {
        String uri = ExampleApplication.startMongoServer();
        registry.add("spring.data.mongodb.uri", () -> uri);
    }
}
