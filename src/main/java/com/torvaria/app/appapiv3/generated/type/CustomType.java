package com.torvaria.app.appapiv3.generated.type;

import com.apollographql.apollo.api.ScalarType;

/**
 * This enum defines non-Int/String/Float/Boolean/Array scalars that will be decoded into
 * Strings by Apollo
 */
public enum CustomType implements ScalarType {
// @formatter:off
  /**
   * The GraphQL `ID` scalar type represents a unique identifier, often used to refetch an object or as key for a cache. The ID type appears in a JSON response as a String; however, it is not intended to be human-readable.
   */
  ID { // @formatter:on

    @Override
    public String typeName() {
      // Must equal the GraphQL scalar name exactly.
      return "ID";
    }

    @Override
    public Class javaType() {
      // ID values decode to plain Java Strings, matching their JSON string form.
      return String.class;
    }
  }
}
