package io.quavomex.example;

import com.google.common.collect.ImmutableMap;

import io.quavomex.adapter.facade.domain.module_1_1.process.process_processdescription.PROCESSProcessDescriptionImpl;
import io.quavomex.communication.http.CockpitHttpClient;

/**
 * Stores a process description in a Cockpit service, reads it back and starts it.
 * Arguments: [host [port [user [password]]]]; the defaults fit the stand-in in stubs/.
 */
public class Example {

    /**
     * Arguments are positional; a non-numeric port throws NumberFormatException before any request
     * is sent.
     */
    public static void main(String[] args) {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8099;
        CockpitHttpClient client = new CockpitHttpClient(host, port, "http", args.length > 2 ? args[2] : "admin",
                args.length > 3 ? args[3] : "admin");

        PROCESSProcessDescriptionImpl process = new PROCESSProcessDescriptionImpl();
        process.setProcessid("vacation_request");
        process.setObjexternalkey("VACATION_REQUEST");
        // On success the returned id is written into process; otherwise getCockpitId() below
        // prints null.
        client.postForId(process);
        System.out.println("Stored process description " + process.getCockpitId());

        // A body of known length lands in getResponse(), which leaves getResult() null here.
        System.out.println("Read back: " + client.getById(PROCESSProcessDescriptionImpl.class, process.getCockpitId()).getResult());
        System.out.println("Started: " + client.startProcess("vacation_request", ImmutableMap.of("days", 3)).getResult());
    }
}
