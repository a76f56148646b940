/*
 * REST endpoints the tests use to exercise the starter: normal payloads, each kind of exception,
 * parameter and bean validation, date and number binding, reading the request body twice, and a
 * void handler. The handlers do almost nothing, so the status and body the tests see come from the
 * starter's filters, handlers and converters.
 */
package live.jialing.example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import live.jialing.core.exception.RestException;
import live.jialing.core.exception.UnauthorizedException;

import org.springframework.http.HttpStatus;
import org.springframework.util.StreamUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Validated
public class ExampleController {

    @GetMapping("/item")
    public Item item() {
        return new Item("apple", 3);
    }

    @GetMapping("/rest-exception")
    public void restException(@RequestParam(required = false) HttpStatus status) {
        // With no status, the exception carries none and the tests expect a 500 answer. With a
        // status such as CONFLICT, that code is used.
        throw status == null ? new RestException("rest failure") : new RestException(status, "rest failure");
    }

    @GetMapping("/unauthorized")
    public void unauthorized() {
        throw new UnauthorizedException("login first");
    }

    @GetMapping("/illegal-argument")
    public void illegalArgument() {
        throw new IllegalArgumentException("bad argument");
    }

    @GetMapping("/failure")
    public void failure() {
        throw new IllegalStateException("failure");
    }

    @GetMapping("/constraint")
    public int constraint(@RequestParam @Min(1) int count) {
        return count;
    }

    @PostMapping("/item")
    public Item body(@Valid @RequestBody Item item) {
        return item;
    }

    @GetMapping("/query")
    public Item query(@Valid Item item) {
        return item;
    }

    @GetMapping("/dates")
    public String dates(@RequestParam(required = false) Date date, @RequestParam(required = false) LocalDateTime dateTime,
                        @RequestParam(required = false) LocalDate localDate, @RequestParam(required = false) LocalTime time,
                        @RequestParam(required = false) Double number) {
        // Arrays.asList keeps nulls, so parameters that are absent or empty print as null in the
        // list.
        return Arrays.asList(date, dateTime, localDate, time, number).toString();
    }

    @PostMapping("/echo")
    public String echo(@RequestBody String body, HttpServletRequest request) throws IOException {
        // @RequestBody has already read the stream. Reading it a second time works only because
        // HttpServletRequestReplacedFilter wraps the request.
        return body + "|" + StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
    }

    /**
     * Returns nothing, so the response body stays empty until RestVoidFilter fills it.
     */
    @GetMapping("/void")
    public void nothing() {
    }

    /**
     * The public default constructor and the setters let Jackson and the data binder create and
     * fill an Item. The constraint messages are the texts the tests match.
     */
    public static class Item {

        @NotNull(message = "name is required")
        private String name;

        @Min(value = 1, message = "count must be at least 1")
        private int count;

        public Item() {
        }

        Item(String name, int count) {
            this.name = name;
            this.count = count;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }
}
