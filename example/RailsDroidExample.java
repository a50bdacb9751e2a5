/*
 * Runs one pass of create, list, update, delete, sign-in and sign-out against a Rails JSON API
 * through the RemoteRailsConfig singleton, a router adapter and BaseRestClient. The URL from the
 * first argument is set on the config first, because the adapter's requests and every hand-built
 * URI below read it back from there. Created records are taken from the server's parsed reply, so
 * the ids in the update and delete URIs are the ones the server assigned.
 */
import com.branenia.rails_droid.RemoteRailsConfig;
import com.branenia.rails_droid.RemoteRequest;
import com.branenia.rails_droid.Utilities;
import com.branenia.rails_droid.http.BaseRestClient;
import com.branenia.rails_droid.http.RequestMethod;
import com.branenia.rails_droid.http.RouterAdapter;
import com.google.gson.annotations.Expose;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates, lists, updates and deletes people on a Rails JSON API, then signs in and out.
 * Arguments: the API's URL (e.g. http://127.0.0.1:3000/api), an email and a password.
 */
public class RailsDroidExample {

  /**
   * Its id is null until a create reply is parsed into a new Person.
   */
  public static class Person {
    @Expose Integer id;
    @Expose String name;
    @Expose String city;

    Person(String name, String city) {
      this.name = name;
      this.city = city;
    }

    @Override
    public String toString() {
      return "#" + id + " " + name + " (" + city + ")";
    }
  }

  public static class Session {
    @Expose String email;
  }

  /**
   * The client returns the response body split into lines, and this rejoins them with newlines
   * into one JSON text.
   */
  private static String body(List<String> lines) {
    return String.join("\n", lines);
  }

  /**
   * Posts the person as JSON to the adapter's request for Person. It returns a new Person parsed
   * from the reply, not the argument, so the caller must keep the returned object to get the
   * server's id.
   */
  private static Person create(BaseRestClient client, RouterAdapter adapter, Person person) throws Exception {
    RemoteRequest request = adapter.createRemoteRequestBuilder(RequestMethod.POST, Person.class).build();
    return (Person) Utilities.transformJsonToObject(
        body(client.post(request, Utilities.transformObjectToJson(person))), Person.class);
  }

  public static void main(String[] args) throws Exception {
    RemoteRailsConfig config = RemoteRailsConfig.getInstance();
    config.setUrl(args[0]);
    RouterAdapter adapter = RemoteRailsConfig.getRouterAdapterByClassOrUseDefaultAdapter(Person.class);
    BaseRestClient client = new BaseRestClient();

    Person ann = create(client, adapter, new Person("Ann", "Oslo"));
    Person bob = create(client, adapter, new Person("Bob", "Oslo"));
    System.out.println("created: " + ann + ", " + bob);

    // The city filter goes in as request parameters, and the adapter's preProcessRemoteRequest
    // runs before the GET. The reply is read as a JSON array of Person.
    RemoteRequest inOslo = adapter.preProcessRemoteRequest(adapter
        .createRemoteRequestBuilder(RequestMethod.GET, Person.class)
        .parameters(Collections.singletonMap("city", "Oslo")).build());
    Person[] people = (Person[]) Utilities.transformJsonToObject(body(client.get(inOslo)), Person[].class);
    System.out.println("listed in Oslo: " + Arrays.toString(people));

    ann.city = "Bergen";
    // The id comes from the create reply, so this URI is only right if the server sent one back.
    URI annUri = URI.create(config.getUrl() + "/people/" + ann.id + ".json");
    System.out.println("updated: " + Utilities.transformJsonToObject(
        body(client.put(annUri, Utilities.transformObjectToJson(ann))), Person.class));
    // Unlike get, post and put, delete and authenticate are static on BaseRestClient, and delete
    // returns the HTTP status instead of a body.
    int status = BaseRestClient.delete(URI.create(config.getUrl() + "/people/" + bob.id + ".json"));
    System.out.println("deleted " + bob + ": status " + status);

    Map<String, String> credentials = new HashMap<String, String>();
    credentials.put("email", args[1]);
    credentials.put("password", args[2]);
    // The credentials go as a form body, so Content-Type is set to form encoding. The reply is
    // then read as a Session to print the signed-in email.
    List<String> signedIn = BaseRestClient.authenticate(URI.create(config.getUrl() + "/session.json"), credentials,
        Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded"), "POST");
    System.out.println("signed in as " + ((Session) Utilities.transformJsonToObject(body(signedIn), Session.class)).email);
    BaseRestClient.deauthenticate(URI.create(config.getUrl() + "/logout.json"));
    System.out.println("signed out");
    // Stops the config's services; the tests show that this shuts down RemoteRequest's shared
    // executor.
    config.shutdownServices();
  }
}
