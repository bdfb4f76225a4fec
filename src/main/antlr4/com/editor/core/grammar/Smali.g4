/*
 * Smali assembly (the text form of dex classes): one file holds one class with its fields and
 * methods. Comments and whitespace go to the hidden channel, so the editor still sees them.
 */
grammar Smali;

// ---------------------------------------------------------------- parser

smali_file
    : (class_spec | super_spec | implements_spec | source_spec | field | method | annotation)* EOF
    ;

class_spec      : CLASS_DIRECTIVE access_list CLASS_DESCRIPTOR ;
super_spec      : SUPER_DIRECTIVE CLASS_DESCRIPTOR ;
implements_spec : IMPLEMENTS_DIRECTIVE CLASS_DESCRIPTOR ;
source_spec     : SOURCE_DIRECTIVE STRING_LITERAL ;

access_list : ACCESS_SPEC* ;

field
    : FIELD_DIRECTIVE access_list member_name COLON nonvoid_type_descriptor (EQUAL literal)?
      (annotation* END_FIELD_DIRECTIVE)?
    ;

method
    : METHOD_DIRECTIVE access_list member_name method_prototype statement* END_METHOD_DIRECTIVE
    ;

statement
    : registers_directive # RegistersStatement
    | (label | instruction | catch_directive | catchall_directive | parameter_directive
      | debug_directive | annotation) # BodyStatement
    ;

// .registers counts all registers, .locals only those below the parameters.
registers_directive returns [boolean isLocals]
    : REGISTERS_DIRECTIVE count=integral_literal
    | LOCALS_DIRECTIVE count=integral_literal {$isLocals = true;}
    ;

label     : COLON simple_name ;
label_ref : COLON simple_name ;

catch_directive
    : CATCH_DIRECTIVE nonvoid_type_descriptor OPEN_BRACE label_ref DOTDOT label_ref CLOSE_BRACE label_ref
    ;
catchall_directive
    : CATCHALL_DIRECTIVE OPEN_BRACE label_ref DOTDOT label_ref CLOSE_BRACE label_ref
    ;
parameter_directive
    : PARAMETER_DIRECTIVE REGISTER (COMMA STRING_LITERAL)? (annotation* END_PARAMETER_DIRECTIVE)?
    ;
debug_directive
    : LINE_DIRECTIVE integral_literal
    | LOCAL_DIRECTIVE REGISTER (COMMA (NULL_LITERAL | STRING_LITERAL) COLON nonvoid_type_descriptor
      (COMMA STRING_LITERAL)?)?
    | END_LOCAL_DIRECTIVE REGISTER
    | RESTART_LOCAL_DIRECTIVE REGISTER
    | PROLOGUE_DIRECTIVE
    | EPILOGUE_DIRECTIVE
    | SOURCE_DIRECTIVE STRING_LITERAL?
    ;

annotation
    : ANNOTATION_DIRECTIVE ANNOTATION_VISIBILITY CLASS_DESCRIPTOR annotation_element* END_ANNOTATION_DIRECTIVE
    ;
subannotation
    : SUBANNOTATION_DIRECTIVE CLASS_DESCRIPTOR annotation_element* END_SUBANNOTATION_DIRECTIVE
    ;
annotation_element : simple_name EQUAL literal ;

literal
    : fixed_literal | STRING_LITERAL | NULL_LITERAL | array_literal | subannotation | type_descriptor
    | field_reference | method_reference | enum_literal | method_handle_reference | method_prototype
    ;
array_literal : OPEN_BRACE (literal (COMMA literal)*)? CLOSE_BRACE ;
enum_literal  : ENUM_DIRECTIVE field_reference ;

integral_literal
    : LONG_LITERAL | INTEGER_LITERAL | SHORT_LITERAL | CHAR_LITERAL | BYTE_LITERAL
    ;
fixed_32bit_literal
    : LONG_LITERAL | INTEGER_LITERAL | SHORT_LITERAL | BYTE_LITERAL | FLOAT_LITERAL | CHAR_LITERAL
    | BOOL_LITERAL
    ;
fixed_literal
    : INTEGER_LITERAL | LONG_LITERAL | SHORT_LITERAL | BYTE_LITERAL | FLOAT_LITERAL | DOUBLE_LITERAL
    | CHAR_LITERAL | BOOL_LITERAL
    ;

// Names may be spelled like keywords, registers or types.
member_name : simple_name | MEMBER_NAME ;
simple_name
    : SIMPLE_NAME | ACCESS_SPEC | REGISTER | PRIMITIVE_TYPE | VOID_TYPE | PARAM_LIST | BOOL_LITERAL
    | NULL_LITERAL | ANNOTATION_VISIBILITY | VERIFICATION_ERROR_TYPE | METHOD_HANDLE_TYPE_FIELD
    | METHOD_HANDLE_TYPE_METHOD | INSTRUCTION_FORMAT10t | INSTRUCTION_FORMAT10x | INSTRUCTION_FORMAT11n
    | INSTRUCTION_FORMAT11x | INSTRUCTION_FORMAT12x | INSTRUCTION_FORMAT20bc | INSTRUCTION_FORMAT20t
    | INSTRUCTION_FORMAT21c_FIELD | INSTRUCTION_FORMAT21c_FIELD_ODEX | INSTRUCTION_FORMAT21c_METHOD_HANDLE
    | INSTRUCTION_FORMAT21c_METHOD_TYPE | INSTRUCTION_FORMAT21c_STRING | INSTRUCTION_FORMAT21c_TYPE
    | INSTRUCTION_FORMAT21ih | INSTRUCTION_FORMAT21lh | INSTRUCTION_FORMAT21s | INSTRUCTION_FORMAT21t
    | INSTRUCTION_FORMAT22b | INSTRUCTION_FORMAT22c_FIELD | INSTRUCTION_FORMAT22c_FIELD_ODEX
    | INSTRUCTION_FORMAT22c_TYPE | INSTRUCTION_FORMAT22cs_FIELD | INSTRUCTION_FORMAT22s
    | INSTRUCTION_FORMAT22t | INSTRUCTION_FORMAT22x | INSTRUCTION_FORMAT23x | INSTRUCTION_FORMAT30t
    | INSTRUCTION_FORMAT31c | INSTRUCTION_FORMAT31i | INSTRUCTION_FORMAT31t | INSTRUCTION_FORMAT32x
    | INSTRUCTION_FORMAT35c_CALL_SITE | INSTRUCTION_FORMAT35c_METHOD | INSTRUCTION_FORMAT35c_METHOD_ODEX
    | INSTRUCTION_FORMAT35c_TYPE | INSTRUCTION_FORMAT35mi | INSTRUCTION_FORMAT35ms
    | INSTRUCTION_FORMAT3rc_CALL_SITE | INSTRUCTION_FORMAT3rc_METHOD | INSTRUCTION_FORMAT3rc_METHOD_ODEX
    | INSTRUCTION_FORMAT3rc_TYPE | INSTRUCTION_FORMAT3rmi | INSTRUCTION_FORMAT3rms | INSTRUCTION_FORMAT45cc
    | INSTRUCTION_FORMAT4rcc | INSTRUCTION_FORMAT51l
    ;

reference_type_descriptor : CLASS_DESCRIPTOR | ARRAY_DESCRIPTOR ;
nonvoid_type_descriptor   : PRIMITIVE_TYPE | CLASS_DESCRIPTOR | ARRAY_DESCRIPTOR ;
type_descriptor           : VOID_TYPE | nonvoid_type_descriptor ;

method_prototype : OPEN_PAREN param_list? CLOSE_PAREN type_descriptor ;
param_list       : (PARAM_LIST | nonvoid_type_descriptor)+ ;

// className is the owner's descriptor, e.g. Ljava/lang/String;
field_reference returns [String className]
    : owner=reference_type_descriptor ARROW member_name COLON nonvoid_type_descriptor
      {$className = $owner.text;}
    ;
method_reference returns [String className]
    : owner=reference_type_descriptor ARROW member_name method_prototype {$className = $owner.text;}
    ;
method_handle_reference
    : (METHOD_HANDLE_TYPE_FIELD | METHOD_HANDLE_TYPE_METHOD | INSTRUCTION_FORMAT35c_METHOD) AT
      (field_reference | method_reference)
    ;
call_site_reference
    : simple_name OPEN_PAREN STRING_LITERAL COMMA method_prototype (COMMA literal)* CLOSE_PAREN AT
      method_reference
    ;
verification_error_reference : reference_type_descriptor | field_reference | method_reference ;

register_list  : OPEN_BRACE (REGISTER (COMMA REGISTER)*)? CLOSE_BRACE ;
register_range : OPEN_BRACE (first=REGISTER (DOTDOT last=REGISTER)?)? CLOSE_BRACE ;

instruction
    : insn_format10t | insn_format10x | insn_format11n | insn_format11x | insn_format12x
    | insn_format20bc | insn_format20t | insn_format21c_field | insn_format21c_field_odex
    | insn_format21c_method_handle | insn_format21c_method_type | insn_format21c_string
    | insn_format21c_type | insn_format21ih | insn_format21lh | insn_format21s | insn_format21t
    | insn_format22b | insn_format22c_field | insn_format22c_field_odex | insn_format22c_type
    | insn_format22cs_field | insn_format22s | insn_format22t | insn_format22x | insn_format23x
    | insn_format30t | insn_format31c | insn_format31i | insn_format31t | insn_format32x
    | insn_format35c_call_site | insn_format35c_method | insn_format35c_method_odex
    | insn_format35c_type | insn_format35mi | insn_format35ms | insn_format3rc_call_site
    | insn_format3rc_method | insn_format3rc_method_odex | insn_format3rc_type | insn_format3rmi
    | insn_format3rms | insn_format45cc | insn_format4rcc | insn_format51l
    | array_data_directive | packed_switch_directive | sparse_switch_directive
    ;

insn_format10t : INSTRUCTION_FORMAT10t label_ref ;
insn_format10x : INSTRUCTION_FORMAT10x ;
insn_format11n : INSTRUCTION_FORMAT11n REGISTER COMMA integral_literal ;
insn_format11x : INSTRUCTION_FORMAT11x REGISTER ;
insn_format12x : INSTRUCTION_FORMAT12x REGISTER COMMA REGISTER ;
insn_format20bc : INSTRUCTION_FORMAT20bc VERIFICATION_ERROR_TYPE COMMA verification_error_reference ;
insn_format20t : INSTRUCTION_FORMAT20t label_ref ;
insn_format21c_field : INSTRUCTION_FORMAT21c_FIELD REGISTER COMMA field_reference ;
insn_format21c_field_odex : INSTRUCTION_FORMAT21c_FIELD_ODEX REGISTER COMMA field_reference ;
insn_format21c_method_handle : INSTRUCTION_FORMAT21c_METHOD_HANDLE REGISTER COMMA method_handle_reference ;
insn_format21c_method_type : INSTRUCTION_FORMAT21c_METHOD_TYPE REGISTER COMMA method_prototype ;
insn_format21c_string : INSTRUCTION_FORMAT21c_STRING REGISTER COMMA STRING_LITERAL ;
insn_format21c_type : INSTRUCTION_FORMAT21c_TYPE REGISTER COMMA nonvoid_type_descriptor ;
insn_format21ih : INSTRUCTION_FORMAT21ih REGISTER COMMA fixed_32bit_literal ;
insn_format21lh : INSTRUCTION_FORMAT21lh REGISTER COMMA fixed_literal ;
insn_format21s : INSTRUCTION_FORMAT21s REGISTER COMMA integral_literal ;
insn_format21t : INSTRUCTION_FORMAT21t REGISTER COMMA label_ref ;
insn_format22b : INSTRUCTION_FORMAT22b REGISTER COMMA REGISTER COMMA integral_literal ;
insn_format22c_field : INSTRUCTION_FORMAT22c_FIELD REGISTER COMMA REGISTER COMMA field_reference ;
insn_format22c_field_odex : INSTRUCTION_FORMAT22c_FIELD_ODEX REGISTER COMMA REGISTER COMMA field_reference ;
insn_format22c_type : INSTRUCTION_FORMAT22c_TYPE REGISTER COMMA REGISTER COMMA nonvoid_type_descriptor ;
insn_format22cs_field : INSTRUCTION_FORMAT22cs_FIELD REGISTER COMMA REGISTER COMMA FIELD_OFFSET ;
insn_format22s : INSTRUCTION_FORMAT22s REGISTER COMMA REGISTER COMMA integral_literal ;
insn_format22t : INSTRUCTION_FORMAT22t REGISTER COMMA REGISTER COMMA label_ref ;
insn_format22x : INSTRUCTION_FORMAT22x REGISTER COMMA REGISTER ;
insn_format23x : INSTRUCTION_FORMAT23x REGISTER COMMA REGISTER COMMA REGISTER ;
insn_format30t : INSTRUCTION_FORMAT30t label_ref ;
insn_format31c : INSTRUCTION_FORMAT31c REGISTER COMMA STRING_LITERAL ;
insn_format31i : INSTRUCTION_FORMAT31i REGISTER COMMA fixed_32bit_literal ;
insn_format31t : INSTRUCTION_FORMAT31t REGISTER COMMA label_ref ;
insn_format32x : INSTRUCTION_FORMAT32x REGISTER COMMA REGISTER ;
insn_format35c_call_site : INSTRUCTION_FORMAT35c_CALL_SITE register_list COMMA call_site_reference ;
insn_format35c_method : INSTRUCTION_FORMAT35c_METHOD register_list COMMA method_reference ;
insn_format35c_method_odex : INSTRUCTION_FORMAT35c_METHOD_ODEX register_list COMMA method_reference ;
insn_format35c_type : INSTRUCTION_FORMAT35c_TYPE register_list COMMA nonvoid_type_descriptor ;
insn_format35mi : INSTRUCTION_FORMAT35mi register_list COMMA INLINE_INDEX ;
insn_format35ms : INSTRUCTION_FORMAT35ms register_list COMMA VTABLE_INDEX ;
insn_format3rc_call_site : INSTRUCTION_FORMAT3rc_CALL_SITE register_range COMMA call_site_reference ;
insn_format3rc_method : INSTRUCTION_FORMAT3rc_METHOD register_range COMMA method_reference ;
insn_format3rc_method_odex : INSTRUCTION_FORMAT3rc_METHOD_ODEX register_range COMMA method_reference ;
insn_format3rc_type : INSTRUCTION_FORMAT3rc_TYPE register_range COMMA nonvoid_type_descriptor ;
insn_format3rmi : INSTRUCTION_FORMAT3rmi register_range COMMA INLINE_INDEX ;
insn_format3rms : INSTRUCTION_FORMAT3rms register_range COMMA VTABLE_INDEX ;
insn_format45cc : INSTRUCTION_FORMAT45cc register_list COMMA method_reference COMMA method_prototype ;
insn_format4rcc : INSTRUCTION_FORMAT4rcc register_range COMMA method_reference COMMA method_prototype ;
insn_format51l : INSTRUCTION_FORMAT51l REGISTER COMMA fixed_literal ;

array_data_directive
    : ARRAY_DATA_DIRECTIVE integral_literal fixed_literal* END_ARRAY_DATA_DIRECTIVE
    ;
packed_switch_directive
    : PACKED_SWITCH_DIRECTIVE fixed_32bit_literal label_ref* END_PACKED_SWITCH_DIRECTIVE
    ;
sparse_switch_directive
    : SPARSE_SWITCH_DIRECTIVE (fixed_32bit_literal ARROW label_ref)* END_SPARSE_SWITCH_DIRECTIVE
    ;

// ---------------------------------------------------------------- lexer
// Where two rules match the same text, the one written first wins: keywords, registers and
// types come before SIMPLE_NAME.

CLASS_DIRECTIVE : '.class' ;
SUPER_DIRECTIVE : '.super' ;
IMPLEMENTS_DIRECTIVE : '.implements' ;
SOURCE_DIRECTIVE : '.source' ;
FIELD_DIRECTIVE : '.field' ;
END_FIELD_DIRECTIVE : '.end' SP 'field' ;
SUBANNOTATION_DIRECTIVE : '.subannotation' ;
END_SUBANNOTATION_DIRECTIVE : '.end' SP 'subannotation' ;
ANNOTATION_DIRECTIVE : '.annotation' ;
END_ANNOTATION_DIRECTIVE : '.end' SP 'annotation' ;
ENUM_DIRECTIVE : '.enum' ;
METHOD_DIRECTIVE : '.method' ;
END_METHOD_DIRECTIVE : '.end' SP 'method' ;
REGISTERS_DIRECTIVE : '.registers' ;
LOCALS_DIRECTIVE : '.locals' ;
ARRAY_DATA_DIRECTIVE : '.array-data' ;
END_ARRAY_DATA_DIRECTIVE : '.end' SP 'array-data' ;
PACKED_SWITCH_DIRECTIVE : '.packed-switch' ;
END_PACKED_SWITCH_DIRECTIVE : '.end' SP 'packed-switch' ;
SPARSE_SWITCH_DIRECTIVE : '.sparse-switch' ;
END_SPARSE_SWITCH_DIRECTIVE : '.end' SP 'sparse-switch' ;
CATCH_DIRECTIVE : '.catch' ;
CATCHALL_DIRECTIVE : '.catchall' ;
LINE_DIRECTIVE : '.line' ;
PARAMETER_DIRECTIVE : '.param' | '.parameter' ;
END_PARAMETER_DIRECTIVE : '.end' SP ('param' | 'parameter') ;
LOCAL_DIRECTIVE : '.local' ;
END_LOCAL_DIRECTIVE : '.end' SP 'local' ;
RESTART_LOCAL_DIRECTIVE : '.restart' SP 'local' ;
PROLOGUE_DIRECTIVE : '.prologue' ;
EPILOGUE_DIRECTIVE : '.epilogue' ;

LONG_LITERAL : INT [lL] ;
SHORT_LITERAL : INT [sS] ;
BYTE_LITERAL : INT [tT] ;
INTEGER_LITERAL : INT ;
FLOAT_LITERAL : (FLOAT | '-'? DEC+ | '-'? ('Infinity' | 'NaN')) [fF] ;
DOUBLE_LITERAL : FLOAT [dD]? | '-'? DEC+ [dD] | '-'? ('Infinity' | 'NaN') [dD]? ;
BOOL_LITERAL : 'true' | 'false' ;
NULL_LITERAL : 'null' ;
CHAR_LITERAL : '\'' (ESC | ~['\\\r\n]) '\'' ;
STRING_LITERAL : '"' (ESC | ~["\\\r\n])* '"' ;

REGISTER : [vp] DEC+ ;

ACCESS_SPEC
    : 'public' | 'private' | 'protected' | 'static' | 'final' | 'synchronized' | 'bridge' | 'varargs'
    | 'native' | 'abstract' | 'strictfp' | 'synthetic' | 'constructor' | 'declared-synchronized'
    | 'interface' | 'enum' | 'annotation' | 'volatile' | 'transient'
    ;
ANNOTATION_VISIBILITY : 'build' | 'runtime' | 'system' ;
VERIFICATION_ERROR_TYPE
    : 'no-error' | 'generic-error' | 'no-such-class' | 'no-such-field' | 'no-such-method'
    | 'illegal-class-access' | 'illegal-field-access' | 'illegal-method-access' | 'class-change-error'
    | 'instantiation-error'
    ;
METHOD_HANDLE_TYPE_FIELD : 'static-put' | 'static-get' | 'instance-put' | 'instance-get' ;
METHOD_HANDLE_TYPE_METHOD : 'invoke-constructor' | 'invoke-instance' ;
INLINE_INDEX : 'inline@0x' HEX+ ;
VTABLE_INDEX : 'vtable@0x' HEX+ ;
FIELD_OFFSET : 'field@0x' HEX+ ;

INSTRUCTION_FORMAT10t
    : 'goto'
    ;
INSTRUCTION_FORMAT10x
    : 'nop' | 'return-void' | 'return-void-barrier' | 'return-void-no-barrier'
    ;
INSTRUCTION_FORMAT11n
    : 'const/4'
    ;
INSTRUCTION_FORMAT11x
    : 'move-result' | 'move-result-wide' | 'move-result-object' | 'move-exception' | 'return'
    | 'return-wide' | 'return-object' | 'monitor-enter' | 'monitor-exit' | 'throw'
    ;
INSTRUCTION_FORMAT12x
    : 'move' | 'move-wide' | 'move-object' | 'array-length' | 'neg-int' | 'not-int' | 'neg-long'
    | 'not-long' | 'neg-float' | 'neg-double' | 'int-to-long' | 'int-to-float' | 'int-to-double'
    | 'long-to-int' | 'long-to-float' | 'long-to-double' | 'float-to-int' | 'float-to-long'
    | 'float-to-double' | 'double-to-int' | 'double-to-long' | 'double-to-float' | 'int-to-byte'
    | 'int-to-char' | 'int-to-short' | 'add-int/2addr' | 'sub-int/2addr' | 'mul-int/2addr'
    | 'div-int/2addr' | 'rem-int/2addr' | 'and-int/2addr' | 'or-int/2addr' | 'xor-int/2addr'
    | 'shl-int/2addr' | 'shr-int/2addr' | 'ushr-int/2addr' | 'add-long/2addr' | 'sub-long/2addr'
    | 'mul-long/2addr' | 'div-long/2addr' | 'rem-long/2addr' | 'and-long/2addr' | 'or-long/2addr'
    | 'xor-long/2addr' | 'shl-long/2addr' | 'shr-long/2addr' | 'ushr-long/2addr' | 'add-float/2addr'
    | 'sub-float/2addr' | 'mul-float/2addr' | 'div-float/2addr' | 'rem-float/2addr'
    | 'add-double/2addr' | 'sub-double/2addr' | 'mul-double/2addr' | 'div-double/2addr'
    | 'rem-double/2addr'
    ;
INSTRUCTION_FORMAT20bc
    : 'throw-verification-error'
    ;
INSTRUCTION_FORMAT20t
    : 'goto/16'
    ;
INSTRUCTION_FORMAT21c_FIELD
    : 'sget' | 'sget-wide' | 'sget-object' | 'sget-boolean' | 'sget-byte' | 'sget-char'
    | 'sget-short' | 'sput' | 'sput-wide' | 'sput-object' | 'sput-boolean' | 'sput-byte'
    | 'sput-char' | 'sput-short'
    ;
INSTRUCTION_FORMAT21c_FIELD_ODEX
    : 'sget-volatile' | 'sput-volatile' | 'sget-wide-volatile' | 'sput-wide-volatile'
    | 'sget-object-volatile' | 'sput-object-volatile'
    ;
INSTRUCTION_FORMAT21c_METHOD_HANDLE
    : 'const-method-handle'
    ;
INSTRUCTION_FORMAT21c_METHOD_TYPE
    : 'const-method-type'
    ;
INSTRUCTION_FORMAT21c_STRING
    : 'const-string'
    ;
INSTRUCTION_FORMAT21c_TYPE
    : 'const-class' | 'check-cast' | 'new-instance'
    ;
INSTRUCTION_FORMAT21ih
    : 'const/high16'
    ;
INSTRUCTION_FORMAT21lh
    : 'const-wide/high16'
    ;
INSTRUCTION_FORMAT21s
    : 'const/16' | 'const-wide/16'
    ;
INSTRUCTION_FORMAT21t
    : 'if-eqz' | 'if-nez' | 'if-ltz' | 'if-gez' | 'if-gtz' | 'if-lez'
    ;
INSTRUCTION_FORMAT22b
    : 'add-int/lit8' | 'rsub-int/lit8' | 'mul-int/lit8' | 'div-int/lit8' | 'rem-int/lit8'
    | 'and-int/lit8' | 'or-int/lit8' | 'xor-int/lit8' | 'shl-int/lit8' | 'shr-int/lit8'
    | 'ushr-int/lit8'
    ;
INSTRUCTION_FORMAT22c_FIELD
    : 'iget' | 'iget-wide' | 'iget-object' | 'iget-boolean' | 'iget-byte' | 'iget-char'
    | 'iget-short' | 'iput' | 'iput-wide' | 'iput-object' | 'iput-boolean' | 'iput-byte'
    | 'iput-char' | 'iput-short'
    ;
INSTRUCTION_FORMAT22c_FIELD_ODEX
    : 'iget-volatile' | 'iput-volatile' | 'iget-object-volatile' | 'iget-wide-volatile'
    | 'iput-wide-volatile' | 'iput-object-volatile'
    ;
INSTRUCTION_FORMAT22c_TYPE
    : 'instance-of' | 'new-array'
    ;
INSTRUCTION_FORMAT22cs_FIELD
    : 'iget-quick' | 'iget-wide-quick' | 'iget-object-quick' | 'iput-quick' | 'iput-wide-quick'
    | 'iput-object-quick' | 'iput-boolean-quick' | 'iput-byte-quick' | 'iput-char-quick'
    | 'iput-short-quick' | 'iget-boolean-quick' | 'iget-byte-quick' | 'iget-char-quick'
    | 'iget-short-quick'
    ;
INSTRUCTION_FORMAT22s
    : 'add-int/lit16' | 'rsub-int' | 'mul-int/lit16' | 'div-int/lit16' | 'rem-int/lit16'
    | 'and-int/lit16' | 'or-int/lit16' | 'xor-int/lit16'
    ;
INSTRUCTION_FORMAT22t
    : 'if-eq' | 'if-ne' | 'if-lt' | 'if-ge' | 'if-gt' | 'if-le'
    ;
INSTRUCTION_FORMAT22x
    : 'move/from16' | 'move-wide/from16' | 'move-object/from16'
    ;
INSTRUCTION_FORMAT23x
    : 'cmpl-float' | 'cmpg-float' | 'cmpl-double' | 'cmpg-double' | 'cmp-long' | 'aget'
    | 'aget-wide' | 'aget-object' | 'aget-boolean' | 'aget-byte' | 'aget-char' | 'aget-short'
    | 'aput' | 'aput-wide' | 'aput-object' | 'aput-boolean' | 'aput-byte' | 'aput-char'
    | 'aput-short' | 'add-int' | 'sub-int' | 'mul-int' | 'div-int' | 'rem-int' | 'and-int'
    | 'or-int' | 'xor-int' | 'shl-int' | 'shr-int' | 'ushr-int' | 'add-long' | 'sub-long'
    | 'mul-long' | 'div-long' | 'rem-long' | 'and-long' | 'or-long' | 'xor-long' | 'shl-long'
    | 'shr-long' | 'ushr-long' | 'add-float' | 'sub-float' | 'mul-float' | 'div-float' | 'rem-float'
    | 'add-double' | 'sub-double' | 'mul-double' | 'div-double' | 'rem-double'
    ;
INSTRUCTION_FORMAT30t
    : 'goto/32'
    ;
INSTRUCTION_FORMAT31c
    : 'const-string/jumbo'
    ;
INSTRUCTION_FORMAT31i
    : 'const' | 'const-wide/32'
    ;
INSTRUCTION_FORMAT31t
    : 'fill-array-data' | 'packed-switch' | 'sparse-switch'
    ;
INSTRUCTION_FORMAT32x
    : 'move/16' | 'move-wide/16' | 'move-object/16'
    ;
INSTRUCTION_FORMAT35c_CALL_SITE
    : 'invoke-custom'
    ;
INSTRUCTION_FORMAT35c_METHOD
    : 'invoke-virtual' | 'invoke-super' | 'invoke-direct' | 'invoke-static' | 'invoke-interface'
    ;
INSTRUCTION_FORMAT35c_METHOD_ODEX
    : 'invoke-direct-empty'
    ;
INSTRUCTION_FORMAT35c_TYPE
    : 'filled-new-array'
    ;
INSTRUCTION_FORMAT35mi
    : 'execute-inline'
    ;
INSTRUCTION_FORMAT35ms
    : 'invoke-virtual-quick' | 'invoke-super-quick'
    ;
INSTRUCTION_FORMAT3rc_CALL_SITE
    : 'invoke-custom/range'
    ;
INSTRUCTION_FORMAT3rc_METHOD
    : 'invoke-virtual/range' | 'invoke-super/range' | 'invoke-direct/range' | 'invoke-static/range'
    | 'invoke-interface/range'
    ;
INSTRUCTION_FORMAT3rc_METHOD_ODEX
    : 'invoke-object-init/range'
    ;
INSTRUCTION_FORMAT3rc_TYPE
    : 'filled-new-array/range'
    ;
INSTRUCTION_FORMAT3rmi
    : 'execute-inline/range'
    ;
INSTRUCTION_FORMAT3rms
    : 'invoke-virtual-quick/range' | 'invoke-super-quick/range'
    ;
INSTRUCTION_FORMAT45cc
    : 'invoke-polymorphic'
    ;
INSTRUCTION_FORMAT4rcc
    : 'invoke-polymorphic/range'
    ;
INSTRUCTION_FORMAT51l
    : 'const-wide'
    ;

PRIMITIVE_TYPE : PRIM ;
VOID_TYPE : 'V' ;
CLASS_DESCRIPTOR : CLASS ;
ARRAY_DESCRIPTOR : '['+ (PRIM | CLASS) ;
// Two or more descriptors written together, as between the parentheses of a prototype.
PARAM_LIST : TYPE TYPE+ ;
MEMBER_NAME : '<' NAME '>' ;
SIMPLE_NAME : NAME ;

DOTDOT : '..' ;
ARROW : '->' ;
EQUAL : '=' ;
COLON : ':' ;
COMMA : ',' ;
AT : '@' ;
OPEN_BRACE : '{' ;
CLOSE_BRACE : '}' ;
OPEN_PAREN : '(' ;
CLOSE_PAREN : ')' ;

LINE_COMMENT : '#' ~[\r\n]* -> channel(HIDDEN) ;
WS : [ \t\r\n\f]+ -> channel(HIDDEN) ;
// Anything else is kept as a token, so the parser reports it and the editor can mark it.
ERROR_CHAR : . ;

fragment SP : [ \t]+ ;
fragment DEC : [0-9] ;
fragment HEX : [0-9a-fA-F] ;
fragment INT : '-'? ('0' [xX] HEX+ | DEC+) ;
fragment FLOAT
    : '-'? (DEC+ '.' DEC* EXP? | '.' DEC+ EXP? | DEC+ EXP | '0' [xX] HEX* '.'? HEX* [pP] [+-]? DEC+)
    ;
fragment EXP : [eE] [+-]? DEC+ ;
fragment ESC : '\\' ([btnfr"'\\] | 'u' HEX HEX HEX HEX) ;
fragment PRIM : [ZBSCIJFD] ;
fragment CLASS : 'L' ~[ \t\r\n\f;:(){},=@"'#]+ ';' ;
fragment TYPE : '['* (PRIM | CLASS) ;
fragment NAME : [a-zA-Z_$\u00a1-\uffff] [a-zA-Z0-9_$\-\u00a1-\uffff]* ;
