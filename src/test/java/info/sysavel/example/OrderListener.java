/*
 * Prints each text message that arrives on the "order" queue, together with its JMSXGroupID
 * header, which PublishingTest shows carries the order id's value.
 */
package info.sysavel.example;

import org.springframework.jms.annotation.JmsListener;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.stereotype.Component;

/**
 * Prints what arrives on the order queue.
 */
@Component
public class OrderListener {

    @JmsListener(destination = "order")
    public void onMessage(String content, @Header("JMSXGroupID") String groupId) {
        System.out.println("received from order " + groupId + ": " + content);
    }
}
