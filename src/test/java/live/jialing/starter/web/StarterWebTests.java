/*
 * Starts the example application on a random port and checks the starter's behaviour over real
 * HTTP calls. The tests cover error envelopes for each exception type, validation messages, date
 * and number binding, the envelope asked for through the Accept header, reading the body twice,
 * the void filter, and log output from the async and scheduled tasks. The get helper sets the
 * Accept header, and assertAnswer checks the status plus a substring of the body.
 */
package live.jialing.starter.web;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;

import live.jialing.example.ExampleApplication;
import live.jialing.example.ExampleTasks;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * 通过示例应用验证 starter 的各项功能
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class StarterWebTests {

    /** 违反约束的消息以逗号连接，顺序不定 */
    private static final String INVALID_ITEM =
            "\"BAD_REQUEST\",\"message\":\"(name is required,count must be at least 1|count must be at least 1,name is required)\"";

    /**
     * Captures console output so log lines written by the async and scheduled threads can be
     * checked.
     */
    @Rule
    public OutputCapture output = new OutputCapture();

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private ExampleTasks tasks;

    @Test
    public void errorBodies() {
        // An exception with no status gives 500 with status EXCEPTION in the body.
        assertAnswer("/rest-exception", HttpStatus.INTERNAL_SERVER_ERROR, "{\"status\":\"EXCEPTION\",\"message\":\"rest failure\"");
        // An explicit status becomes the HTTP code, while the status in the body stays EXCEPTION.
        assertAnswer("/rest-exception?status=CONFLICT", HttpStatus.CONFLICT, "\"EXCEPTION\"");
        assertAnswer("/unauthorized", HttpStatus.UNAUTHORIZED, "{\"status\":\"Unauthorized\",\"message\":\"login first\"");
        // An IllegalArgumentException maps to 406 with status NOT_ACCEPTABLE.
        assertAnswer("/illegal-argument", HttpStatus.NOT_ACCEPTABLE, "{\"status\":\"NOT_ACCEPTABLE\",\"message\":\"bad argument\"");
        assertAnswer("/failure", HttpStatus.INTERNAL_SERVER_ERROR, "{\"status\":\"EXCEPTION\",\"message\":\"failure\"");
        // A parameter violation answers 400 but labels the body NOT_ACCEPTABLE. Its message is
        // JSON text keyed by constraint.count, which is why the quotes are escaped.
        assertAnswer("/constraint?count=0", HttpStatus.BAD_REQUEST,
                "{\"status\":\"NOT_ACCEPTABLE\",\"message\":\"{\\\"constraint.count\\\":\\\"");
        // Unknown paths also get the envelope, with status NOT_FOUND.
        assertAnswer("/nope", HttpStatus.NOT_FOUND, "{\"status\":\"NOT_FOUND\"");

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Query binding and a JSON body must both give 400 and carry both messages, in either
        // order.
        for (ResponseEntity<String> answer : Arrays.asList(get("/query?count=0", "*/*"),
                rest.postForEntity("/item", new HttpEntity<>("{\"count\":0}", headers), String.class))) {
            assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
            assertThat(answer.getBody()).containsPattern(INVALID_ITEM);
        }
    }

    @Test
    public void parameterBinding() {
        // java.util.Date prints through its toString, where the time is surrounded by spaces. That
        // is the only thing matched here; the next case checks the other values exactly.
        assertAnswer("/dates?date=2026-12-11 10:20:30&dateTime=2026-12-11 10:20:30&localDate=2026-12-11&time=10:20:30&number=1.5",
                HttpStatus.OK, " 10:20:30 ");
        assertAnswer("/dates?dateTime=2026-12-11 10:20:30&localDate=2026-12-11&time=10:20:30&number=1.5",
                HttpStatus.OK, "[null, 2026-12-11T10:20:30, 2026-12-11, 10:20:30, 1.5]");
        // Empty values bind to null for all five types.
        assertAnswer("/dates?date=&dateTime=&localDate=&time=&number=", HttpStatus.OK, "[null, null, null, null, null]");
        // 25 is outside the hour range, so parsing fails and the answer is 400 with status
        // BAD_REQUEST.
        assertAnswer("/dates?time=25:00:00", HttpStatus.BAD_REQUEST, "{\"status\":\"BAD_REQUEST\"");
    }

    @Test
    public void packagedResponses() {
        // A plain JSON Accept header gives the bare object. Adding the custom=package parameter
        // asks for the ResponseResult envelope, in either JSON or XML.
        assertThat(get("/item", "application/json").getBody()).isEqualTo("{\"name\":\"apple\",\"count\":3}");
        assertThat(get("/item", "application/json;custom=package").getBody())
                .isEqualTo("{\"status\":\"SUCCESS\",\"message\":null,\"data\":{\"name\":\"apple\",\"count\":3}}");
        assertThat(get("/item", "application/xml;custom=package").getBody())
                .isEqualTo("<ResponseResult><status>SUCCESS</status><message/><data><name>apple</name><count>3</count></data></ResponseResult>");
    }

    @Test
    public void requestBodyReadTwice() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_PLAIN);
        // Both reads of the body must return the same text.
        assertThat(rest.postForObject("/echo", new HttpEntity<>("hello", headers), String.class)).isEqualTo("hello|hello");
    }

    @Test
    public void restVoidFilter() {
        assertAnswer("/void", HttpStatus.OK, "{\"status\":\"SUCCESS\",\"message\":null,\"data\":null}");
        // The .html variant must come back with no body, unlike /void above.
        assertThat(get("/void.html", "*/*").getBody()).isNull();
    }

    @Test
    public void asyncAndScheduling() throws InterruptedException {
        tasks.fail("test");
        // Polls up to 50 times at 100 ms, about five seconds in all, until both log lines appear,
        // because other threads write them.
        for (int i = 0; i < 50 && !(output.toString().contains("async failure") && output.toString().contains("scheduled task")); i++) {
            Thread.sleep(100);
        }
        // The thread-name prefixes show which executor ran each task.
        assertThat(output.toString()).contains("异步任务异常 : Method:fail - Params:[test]",
                "async failure on JiaLing-Executor-", "scheduled task on ScheduledExecutorFactoryBean-");
    }

    private void assertAnswer(String url, HttpStatus status, String body) {
        ResponseEntity<String> answer = get(url, "*/*");
        assertThat(answer.getStatusCode()).isEqualTo(status);
        assertThat(answer.getBody()).contains(body);
    }

    private ResponseEntity<String> get(String url, String accept) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.ACCEPT, accept);
        return rest.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }
}
