/*
 * Registers Jackson customizations for the sticky-window config and message types. During setup it
 * attaches mixin annotations to nine classes. It writes each EnumSet of Flags constants as one
 * integer bit mask and reads such masks back. It replaces every enum deserializer with one that
 * passes the incoming text through camelToSnake and looks it up as a field name, while enums are
 * written through snakeToCamel. Placement values use PlacementDeserializer. The serializer and
 * deserializer sets go to the context directly, but the enum modifier is stored on the module and
 * only registered by the final super.setupModule call.
 */
package com.ixrevel.sticky.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.module.SimpleDeserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.module.SimpleSerializers;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.ixrevel.sticky.config.Bounds;
import com.ixrevel.sticky.config.CanvasPlacement;
import com.ixrevel.sticky.config.JumpList;
import com.ixrevel.sticky.config.Options;
import com.ixrevel.sticky.config.Placement;
import com.ixrevel.sticky.config.RestoreOptions;
import com.ixrevel.sticky.config.ScreenPlacement;
import com.ixrevel.sticky.util.Flags;
import com.ixrevel.sticky.windows.ChangeWindowVisibilityData;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.EnumSet;

public class StickyWindowsModule extends SimpleModule {

    /**
     * Names the module and gives it version 1.0.0, with no snapshot, group or artifact
     * information.
     */
    public StickyWindowsModule() {
        super("StickyWindowsModule", new Version(1, 0, 0,
                null, null, null));
    }

    @Override
    public void setupModule(final Module.SetupContext context) {
        // The flags serializer is keyed on EnumSet, so only EnumSets whose element type implements
        // Flags are handed to it. Every other one keeps Jackson's own serializer.
        SimpleSerializers serializers = new SimpleSerializers() {
            @Override
            public JsonSerializer<?> findCollectionSerializer(SerializationConfig config, CollectionType type,
                                                              BeanDescription beanDesc, TypeSerializer elementTypeSerializer,
                                                              JsonSerializer<Object> elementValueSerializer) {
                // Returning null means no match here, so Jackson goes on to other serializers and
                // its own defaults.
                return Flags.class.isAssignableFrom(type.getContentType().getRawClass())
                        ? super.findCollectionSerializer(config, type, beanDesc, elementTypeSerializer, elementValueSerializer)
                        : null;
            }
        };
        // This one instance carries both the EnumSet routing and the Placement deserializer, so a
        // single addDeserializers call registers both.
        SimpleDeserializers deserializers = new EnumSetAwareDeserializers();
        deserializers.addDeserializer(Placement.class, new PlacementDeserializer());

        // Each call makes Jackson read the mixin's annotations as if they were declared on the
        // target class. JumpList.Category and JumpList.Action need their own entries because a
        // mixin for an outer class does not reach its nested classes.
        context.setMixInAnnotations(Options.class, OptionsMixin.class);
        context.setMixInAnnotations(ScreenPlacement.class, ScreenPlacementMixin.class);
        context.setMixInAnnotations(ChangeWindowVisibilityData.class, ChangeWindowVisibilityDataMixin.class);
        context.setMixInAnnotations(Bounds.class, BoundsMixin.class);
        context.setMixInAnnotations(RestoreOptions.class, RestoreSettingsMixin.class);
        context.setMixInAnnotations(CanvasPlacement.class, CanvasPlacementMixin.class);
        context.setMixInAnnotations(JumpList.class, JumpListMixin.class);
        context.setMixInAnnotations(JumpList.Category.class, JumpListMixin.Category.class);
        context.setMixInAnnotations(JumpList.Action.class, JumpListMixin.Action.class);
        
        // The modifier is stored on the module, not the context, so it only takes effect when
        // super.setupModule runs at the end of this method.
        setDeserializerModifier(new BeanDeserializerModifier() {
            @Override
            public JsonDeserializer<Enum> modifyEnumDeserializer(final DeserializationConfig config,
                                                                 final JavaType type, final BeanDescription beanDesc,
                                                                 final JsonDeserializer<?> deserializer) {
                // Stands in for the deserializer Jackson built for every enum type. The type
                // captured from this call fixes which enum class the returned instance resolves.
                return new JsonDeserializer<Enum>() {

                    @Override
                    public Enum deserialize(JsonParser jp, DeserializationContext ctxt)
                            throws IOException {
                        Class<? extends Enum> rawClass = (Class<Enum<?>>) type.getRawClass();

                        // Text is converted with camelToSnake before matching, so decoding only
                        // works where this reverses the snakeToCamel used on output.
                        String name = CaseConversions.camelToSnake(jp.getValueAsString());

                        // getFields lists only public fields, and enum constants are public static
                        // fields, so this finds the constant whose name equals the converted text.
                        // If nothing matches, an IllegalArgumentException with no message is
                        // thrown.
                        return Arrays.stream(rawClass.getFields())
                                .filter(field -> Modifier.isStatic(field.getModifiers()) && field.getName().equals(name))
                                .map(field -> {
                                    try {
                                        return (Enum) field.get(null);
                                    } catch (IllegalAccessException e) {
                                        /*
                                         * this cannot happen, it is found using getFields so it must be accessible
                                         */
                                        throw new AssertionError("field " + name + " not accessible");
                                    }
                                })
                                .findAny()
                                .orElseThrow(IllegalArgumentException::new);
                    }

                };
            }
        });

        // Registered under Enum.class, so SimpleSerializers uses it for every enum type and writes
        // the constant's name converted by snakeToCamel.
        serializers.addSerializer(Enum.class, new StdSerializer<Enum>(Enum.class) {
            @Override
            public void serialize(Enum value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
                jgen.writeString(CaseConversions.snakeToCamel(value.name()));
            }
        });

        // Its handled type is EnumSet, so addSerializer files it under that class, and the
        // findCollectionSerializer override above only hands it sets of Flags elements.
        serializers.addSerializer(FlagsSerializer.create(context.getTypeFactory()));

        context.addSerializers(serializers);
        context.addDeserializers(deserializers);
        // Must stay after setDeserializerModifier, because this call is what passes the stored
        // modifier to the context.
        super.setupModule(context);
    }

    /**
     * Reads one JSON integer as a set of Flags constants. It round-trips with FlagsSerializer when
     * each constant's value is a distinct bit.
     */
    static class FlagsDeserializer<E extends Enum<E> & Flags> extends StdDeserializer<EnumSet<E>> {

        static <E extends Enum<E> & Flags> FlagsDeserializer<E> create(TypeFactory typeFactory, JavaType enumType) {
            Class<?> enumClass = enumType.getRawClass();
            // Rejects any type that is not an enum implementing Flags, then wraps it as EnumSet of
            // that enum so handledType and getValueType describe the collection.
            if (enumClass.isEnum() && Flags.class.isAssignableFrom(enumClass)) {
                JavaType javaType = typeFactory.constructCollectionType(EnumSet.class, enumType);
                return new FlagsDeserializer<>(javaType);
            }
            throw new IllegalArgumentException("enumClass must be enum implementing Flags");
        }

        FlagsDeserializer(JavaType javaType) {
            super(javaType);
        }

        @Override
        public EnumSet<E> deserialize(JsonParser p, DeserializationContext ctxt)
                throws IOException, JsonProcessingException
        {
            // Only integer tokens are read as masks. An array, a string or any other token goes to
            // handleUnexpectedToken, which throws unless a registered problem handler supplies a
            // value.
            if (p.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
                int flags = p.getIntValue();
                if (flags < 0) {
                    // By default this throws InvalidFormatException for a negative mask.
                    ctxt.handleWeirdNumberValue(handledType(), flags, "negative flags");
                }
                // The element class comes from the content type that create built.
                Class<E> enumType = (Class<E>) getValueType().getContentType().getRawClass();
                // Example: with constants valued 1, 2 and 4, mask 5 keeps the 1 and 4 constants,
                // since 5 & 2 is 0. Mask 0 gives an empty set.
                return Flags.ofMask(enumType, flags);
            } else {
                return ((EnumSet<E>) ctxt.handleUnexpectedToken(handledType(), p));
            }
        }

    }

    /**
     * Writes an EnumSet of Flags constants as one number, the OR of the constants' values.
     */
    static class FlagsSerializer<E extends Enum<E> & Flags> extends StdSerializer<EnumSet<E>> {

        static <E extends Enum<E> & Flags> FlagsSerializer<E> create(TypeFactory typeFactory) {
            final TypeReference<EnumSet<E>> typeReference = new TypeReference<EnumSet<E>>() {};

            // Only the raw class EnumSet of this type is used when addSerializer files the
            // serializer.
            JavaType javaType = typeFactory.constructType(typeReference);
            return new FlagsSerializer<>(javaType);
        }

        FlagsSerializer(JavaType enumSetType) {
            super(enumSetType);
        }

        @Override
        public void serialize(EnumSet<E> value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            // Example: a set holding constants valued 1 and 4 is written as 5, and an empty set as
            // 0.
            gen.writeNumber(Flags.toMask(value));
        }
    }

    static class EnumSetAwareDeserializers extends SimpleDeserializers {

        @Override
        public JsonDeserializer<?> findCollectionDeserializer(CollectionType type,
                                                              DeserializationConfig config,
                                                              BeanDescription beanDesc,
                                                              TypeDeserializer elementTypeDeserializer,
                                                              JsonDeserializer<?> elementDeserializer) throws JsonMappingException {
            // Both checks are needed: the raw type must be EnumSet and its element type must
            // implement Flags. Any other collection, including an EnumSet of plain enums, falls
            // through to super, which returns null unless something was registered for that class.
            if (EnumSet.class.isAssignableFrom(type.getRawClass()) &&
                    Flags.class.isAssignableFrom(type.getContentType().getRawClass()))
            {
                return FlagsDeserializer.create(config.getTypeFactory(), type.getContentType());
            }

            return super.findCollectionDeserializer(type, config, beanDesc, elementTypeDeserializer, elementDeserializer);
        }

    }

}
