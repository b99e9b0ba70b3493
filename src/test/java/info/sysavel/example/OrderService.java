package info.sysavel.example;

import info.sysavel.application.aspect.InUnitOfWork;
import info.sysavel.domain.model.BasicRepository;

import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class OrderService {

    private final BasicRepository<Order> orderRepository;

    public OrderService(BasicRepository<Order> orderRepository) {
        this.orderRepository = orderRepository;
    }

    /**
     * Stores a new order; the returned event goes to the order's outbox in the same unit of work.
     */
    @InUnitOfWork
    public OrderPlaced placeOrder(String item) {
        Order order = new Order(new OrderId(UUID.randomUUID().toString()), item);
        orderRepository.add(order);
        return new OrderPlaced(order.id(), item);
    }
}
