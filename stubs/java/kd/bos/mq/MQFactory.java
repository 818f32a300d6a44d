// Stand-in of the platform's MQ factory.
package kd.bos.mq;

public class MQFactory {

    public static MQFactory get() {
        return new MQFactory();
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(region, queue);
    }
}
