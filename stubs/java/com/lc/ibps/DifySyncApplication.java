// The example: does the host platform's part. Joins Sync2DifyServiceImpl and the platform's
// stand-ins in a Spring context and runs one of its jobs.
package com.lc.ibps;

import com.lc.ibps.dify.service.Sync2DifyServiceImpl;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;

import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class DifySyncApplication {
    private static final String USAGE = "usage: sync | save EMAIL NAME STATUS | delete EMAIL... | logic-delete EMAIL...";

    public static void main(String[] args) {
        String command = args.length > 0 ? args[0] : "";
        List<String> rest = Arrays.asList(args).subList(Math.min(1, args.length), args.length);
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.lc.ibps")) {
            Sync2DifyServiceImpl service = context.getBean(Sync2DifyServiceImpl.class);
            if ("sync".equals(command) && rest.isEmpty()) {
                service.sync();
            } else if ("save".equals(command) && rest.size() == 3) {
                service.save(new PartyEmployeePo(rest.get(1), rest.get(0), rest.get(2)));
            } else if ("delete".equals(command) && !rest.isEmpty()) {
                service.delete(rest);
            } else if ("logic-delete".equals(command) && !rest.isEmpty()) {
                service.LogicDelete(rest);
            } else {
                System.err.println(USAGE);
                System.exit(1);
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
