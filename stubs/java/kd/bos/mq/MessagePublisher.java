// Stand-in of the platform's MQ publisher: each message is printed to the journal.
package kd.bos.mq;

import com.alibaba.fastjson.JSON;

import host.Journal;

public class MessagePublisher {

    private final String region;
    private final String queue;

    MessagePublisher(String region, String queue) {
        this.region = region;
        this.queue = queue;
    }

    public void publish(Object message) {
        Journal.add("mq " + region + "/" + queue + ": " + JSON.toJSONString(message));
    }

    public void close() {
    }
}
