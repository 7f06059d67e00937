/*
 * Defines a GraphQL query that fetches the screen display rules configured for one app
 * environment, and maps the response into value objects. The constructor or the Builder checks the
 * environment and wraps it in Variables, which sends it as its raw string under the name "env".
 * The response runs through Data.Mapper, then GetAppConfig.Mapper, then ScreenDisplayRule.Mapper,
 * each reading fields by position from its own responseFields array. Each class's marshaller
 * writes those same fields back in the same order. Data, GetAppConfig and ScreenDisplayRule each
 * cache their toString and hashCode results the first time they are computed.
 */
package com.torvaria.app.appapiv3.generated;

import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ResponseFieldMapper;
import com.apollographql.apollo.api.ResponseFieldMarshaller;
import com.apollographql.apollo.api.ResponseReader;
import com.apollographql.apollo.api.ResponseWriter;
import com.apollographql.apollo.api.internal.UnmodifiableMapBuilder;
import com.apollographql.apollo.api.internal.Utils;
import com.torvaria.app.appapiv3.generated.type.AppEnvironment;
import com.torvaria.app.appapiv3.generated.type.ScreenDisplayBy;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class GetAppConfigQuery implements Query<GetAppConfigQuery.Data, GetAppConfigQuery.Data, GetAppConfigQuery.Variables> {
  public static final String OPERATION_ID = "1004342a499840ff4f42bb11ac05ade9aeb2cbacf85b4a597b52bea0ec8f38f2";

  /**
   * The selections here must match the responseFields arrays below: getAppConfig takes the $env
   * variable, and each rule selects __typename, uri and displayBy, which are read in that order by
   * the mappers.
   */
  public static final String QUERY_DOCUMENT = "query GetAppConfig($env: AppEnvironment!) {\n"
      + "  getAppConfig(environment: $env) {\n"
      + "    __typename\n"
      + "    screenDisplayRules {\n"
      + "      __typename\n"
      + "      uri\n"
      + "      displayBy\n"
      + "    }\n"
      + "  }\n"
      + "}";

  public static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "GetAppConfig";
    }
  };

  private final GetAppConfigQuery.Variables variables;

  /**
   * env is checked here before Variables is built, so a Variables instance made through this
   * constructor holds a non-null environment.
   */
  public GetAppConfigQuery(@NotNull AppEnvironment env) {
    Utils.checkNotNull(env, "env == null");
    variables = new GetAppConfigQuery.Variables(env);
  }

  @Override
  public String operationId() {
    return OPERATION_ID;
  }

  @Override
  public String queryDocument() {
    return QUERY_DOCUMENT;
  }

  @Override
  public Variables variables() {
    return variables;
  }

  @Override
  public ResponseFieldMapper<Data> responseFieldMapper() {
    // Each call builds a fresh mapper tree: Data.Mapper creates a GetAppConfig.Mapper, which in
    // turn creates a ScreenDisplayRule.Mapper.
    return new Data.Mapper();
  }

  @Override
  public Data wrapData(Data data) {
    // Data is both the parsed and the wrapped type, so the parsed object is handed back unchanged.
    return data;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public OperationName name() {
    return OPERATION_NAME;
  }

  public static final class Variables extends Operation.Variables {
    /**
     * The map is transient, so it is left out of the serialized form. As a LinkedHashMap it keeps
     * insertion order, and it only ever holds the single "env" entry.
     */
    private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    @NotNull
    private final AppEnvironment env;

    Variables(@NotNull AppEnvironment env) {
      this.env = env;
      // The key "env" must equal both the $env name in QUERY_DOCUMENT and the variableName in
      // Data.responseFields, or the argument would not resolve.
      this.valueMap.put("env", env);
    }

    @NotNull
    public AppEnvironment env() {
      return env;
    }

    @Override
    public Map<String, Object> valueMap() {
      // Callers get a read-only view, so they cannot add or replace variables after construction.
      return Collections.unmodifiableMap(valueMap);
    }

    @Override
    public InputFieldMarshaller marshaller() {
      return new InputFieldMarshaller() {
        @Override
        public void marshal(InputFieldWriter writer) throws IOException {
          // The wire value is the enum's rawValue() string, not its Java constant name.
          writer.writeString("env", env.rawValue());
        }
      };
    }
  }

  public static final class Builder {
    @NotNull
    private AppEnvironment env;

    Builder() {
    }

    public Builder env(@NotNull AppEnvironment env) {
      this.env = env;
      return this;
    }

    public GetAppConfigQuery build() {
      // build() fails here if env(...) was never called, before the constructor repeats the same
      // check.
      Utils.checkNotNull(env, "env == null");
      return new GetAppConfigQuery(env);
    }
  }

  public static class Data implements Operation.Data {
    /**
     * The argument map binds the server argument "environment" to the variable "env"; the "kind"
     * entry of "Variable" marks it as a variable lookup rather than a literal. The false flag
     * makes the field non-optional.
     */
    static final ResponseField[] responseFields = {
      ResponseField.forObject("getAppConfig", "getAppConfig", new UnmodifiableMapBuilder<String, Object>(1)
        .put("environment", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "env")
        .build()).build()
      , false, Collections.<ResponseField.Condition>emptyList())
    };

    @NotNull
    final GetAppConfig getAppConfig;

    /**
     * This is a lazily built cache. Two threads racing may each build the string, but both get the
     * same value because the fields are final.
     */
    private transient volatile String toStringValue;

    private transient volatile int hashCode;

    /**
     * A separate flag is needed because a computed hash of 0 could not otherwise be told apart
     * from "not yet computed".
     */
    private transient volatile boolean hashCodeMemoized;

    public Data(@NotNull GetAppConfig getAppConfig) {
      this.getAppConfig = Utils.checkNotNull(getAppConfig, "getAppConfig == null");
    }

    @NotNull
    public GetAppConfig getAppConfig() {
      return getAppConfig;
    }

    @Override
    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // The nested object is written through GetAppConfig's own marshaller under the same
          // field definition the mapper reads.
          writer.writeObject(responseFields[0], getAppConfig.marshaller());
        }
      };
    }

    @Override
    public String toString() {
      if (toStringValue == null) {
        toStringValue = "Data{"
            + "getAppConfig=" + getAppConfig
            + "}";
      }
      return toStringValue;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Data) {
        Data that = (Data) o;
        return this.getAppConfig.equals(that.getAppConfig);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!hashCodeMemoized) {
        // The hash starts at 1, then for each field it multiplies by 1000003 and XORs in the
        // field's hash. For example, a field hash of 5 gives 1 * 1000003 = 1000003, and 1000003 ^
        // 5 = 1000006.
        int h = 1;
        h *= 1000003;
        h ^= getAppConfig.hashCode();
        hashCode = h;
        hashCodeMemoized = true;
      }
      return hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Data> {
      /**
       * One nested mapper is created per Data.Mapper and reused for every map call.
       */
      final GetAppConfig.Mapper getAppConfigFieldMapper = new GetAppConfig.Mapper();

      @Override
      public Data map(ResponseReader reader) {
        // readObject hands the nested object's reader to the callback, which delegates to the
        // GetAppConfig mapper.
        final GetAppConfig getAppConfig = reader.readObject(responseFields[0], new ResponseReader.ObjectReader<GetAppConfig>() {
          @Override
          public GetAppConfig read(ResponseReader reader) {
            return getAppConfigFieldMapper.map(reader);
          }
        });
        return new Data(getAppConfig);
      }
    }
  }

  public static class GetAppConfig {
    /**
     * Position matters here: the marshaller and the mapper both address these fields as index 0
     * and index 1.
     */
    static final ResponseField[] responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("screenDisplayRules", "screenDisplayRules", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    @NotNull
    final String __typename;

    @NotNull
    final List<ScreenDisplayRule> screenDisplayRules;

    private transient volatile String toStringValue;

    private transient volatile int hashCode;

    private transient volatile boolean hashCodeMemoized;

    public GetAppConfig(@NotNull String __typename, @NotNull List<ScreenDisplayRule> screenDisplayRules) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.screenDisplayRules = Utils.checkNotNull(screenDisplayRules, "screenDisplayRules == null");
    }

    @NotNull
    public String __typename() {
      return this.__typename;
    }

    @NotNull
    public List<ScreenDisplayRule> screenDisplayRules() {
      return this.screenDisplayRules;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString(responseFields[0], __typename);
          // The writer receives a raw List, so the items are cast back to ScreenDisplayRule. Each
          // item is written in list order through its own marshaller.
          writer.writeList(responseFields[1], screenDisplayRules, new ResponseWriter.ListWriter() {
            @Override
            public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (ScreenDisplayRule $item : (List<ScreenDisplayRule>) items) {
                listItemWriter.writeObject($item.marshaller());
              }
            }
          });
        }
      };
    }

    @Override
    public String toString() {
      if (toStringValue == null) {
        toStringValue = "GetAppConfig{"
            + "__typename=" + __typename + ", "
            + "screenDisplayRules=" + screenDisplayRules
            + "}";
      }
      return toStringValue;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof GetAppConfig) {
        GetAppConfig that = (GetAppConfig) o;
        // List equality compares the rules element by element and in order, relying on
        // ScreenDisplayRule.equals. The same rules in a different order are not equal.
        return this.__typename.equals(that.__typename)
         && this.screenDisplayRules.equals(that.screenDisplayRules);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= screenDisplayRules.hashCode();
        hashCode = h;
        hashCodeMemoized = true;
      }
      return hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<GetAppConfig> {
      /**
       * A single rule mapper is shared by every item in the list and by every call to map.
       */
      final ScreenDisplayRule.Mapper screenDisplayRuleFieldMapper = new ScreenDisplayRule.Mapper();

      @Override
      public GetAppConfig map(ResponseReader reader) {
        final String __typename = reader.readString(responseFields[0]);
        // Each list element is read as a nested object and mapped by the shared rule mapper. The
        // resulting list is passed straight to the constructor.
        final List<ScreenDisplayRule> screenDisplayRules = reader.readList(responseFields[1], new ResponseReader.ListReader<ScreenDisplayRule>() {
          @Override
          public ScreenDisplayRule read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readObject(new ResponseReader.ObjectReader<ScreenDisplayRule>() {
              @Override
              public ScreenDisplayRule read(ResponseReader reader) {
                return screenDisplayRuleFieldMapper.map(reader);
              }
            });
          }
        });
        // The constructor rejects a null __typename or a null list, so a response that lacks
        // either field fails here rather than producing a partial object.
        return new GetAppConfig(__typename, screenDisplayRules);
      }
    }
  }

  public static class ScreenDisplayRule {
    /**
     * All three fields are read as strings; displayBy is converted to the ScreenDisplayBy enum in
     * the mapper.
     */
    static final ResponseField[] responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("uri", "uri", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("displayBy", "displayBy", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    @NotNull
    final String __typename;

    @NotNull
    final String uri;

    @NotNull
    final ScreenDisplayBy displayBy;

    private transient volatile String toStringValue;

    private transient volatile int hashCode;

    private transient volatile boolean hashCodeMemoized;

    public ScreenDisplayRule(@NotNull String __typename, @NotNull String uri,
        @NotNull ScreenDisplayBy displayBy) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.uri = Utils.checkNotNull(uri, "uri == null");
      this.displayBy = Utils.checkNotNull(displayBy, "displayBy == null");
    }

    @NotNull
    public String __typename() {
      return this.__typename;
    }

    @NotNull
    public String uri() {
      return this.uri;
    }

    @NotNull
    public ScreenDisplayBy displayBy() {
      return this.displayBy;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString(responseFields[0], __typename);
          writer.writeString(responseFields[1], uri);
          // The enum is written back as its rawValue() string, mirroring the mapper, which
          // converts that string with safeValueOf.
          writer.writeString(responseFields[2], displayBy.rawValue());
        }
      };
    }

    @Override
    public String toString() {
      if (toStringValue == null) {
        toStringValue = "ScreenDisplayRule{"
            + "__typename=" + __typename + ", "
            + "uri=" + uri + ", "
            + "displayBy=" + displayBy
            + "}";
      }
      return toStringValue;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof ScreenDisplayRule) {
        ScreenDisplayRule that = (ScreenDisplayRule) o;
        return this.__typename.equals(that.__typename)
         && this.uri.equals(that.uri)
         && this.displayBy.equals(that.displayBy);
      }
      return false;
    }

    @Override
    public int hashCode() {
      // This uses the same multiply-and-XOR scheme as the other classes, applied to three fields
      // in declaration order, so equal rules give equal hashes.
      if (!hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= uri.hashCode();
        h *= 1000003;
        h ^= displayBy.hashCode();
        hashCode = h;
        hashCodeMemoized = true;
      }
      return hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<ScreenDisplayRule> {
      @Override
      public ScreenDisplayRule map(ResponseReader reader) {
        final String __typename = reader.readString(responseFields[0]);
        final String uri = reader.readString(responseFields[1]);
        final ScreenDisplayBy displayBy;
        String displayByValue = reader.readString(responseFields[2]);
        // A missing displayBy string stays null and is then rejected by the constructor's null
        // check. Any non-null string is converted through safeValueOf.
        displayBy = displayByValue != null ? ScreenDisplayBy.safeValueOf(displayByValue) : null;
        return new ScreenDisplayRule(__typename, uri, displayBy);
      }
    }
  }
}
